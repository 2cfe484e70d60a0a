/*
 * Registers itself as the click listener of six rows and, in onClick, starts the settings screen
 * that matches the row. The back row, or any other view handed to onClick, finishes the activity.
 */
package com.dormenix.ui.setui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.rt_ufo_together.R;

/** Settings menu of the live screen: each row opens one settings screen. */
public class RtSettingActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rt_activity_setting);
        // Each row must exist in rt_activity_setting, or findViewById returns null and this call
        // throws.
        findViewById(R.id.rt_set_device).setOnClickListener(this);
        findViewById(R.id.rt_set_image).setOnClickListener(this);
        findViewById(R.id.rt_set_memory).setOnClickListener(this);
        findViewById(R.id.rt_set_record).setOnClickListener(this);
        findViewById(R.id.rt_set_wifi).setOnClickListener(this);
        findViewById(R.id.rt_set_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rt_set_device) {
            // Each screen opens on top of this menu, which stays on the back stack until it
            // finishes.
            startActivity(new Intent(this, RtSettingDeviceActivity.class));
        } else if (id == R.id.rt_set_image) {
            startActivity(new Intent(this, RtSettingImageActivity.class));
        } else if (id == R.id.rt_set_memory) {
            startActivity(new Intent(this, RtSettingMemoryActivity.class));
        } else if (id == R.id.rt_set_record) {
            startActivity(new Intent(this, RtSettingRecordActivity.class));
        } else if (id == R.id.rt_set_wifi) {
            startActivity(new Intent(this, RtSettingWifiActivity.class));
        } else {
            finish();
        }
    }
}
