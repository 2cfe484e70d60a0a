/*
 * Shows the loading layout, then closes the screen three seconds later by posting finish through a
 * Handler bound to the main thread's looper, since onCreate runs there.
 */
package com.dormenix.ui;

import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.rt_ufo_together.R;

public class RtLoadingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rt_activity_loading);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, /*开屏显示时间s(*1000)*/3 * 1000);
    }
}
