/*
 * Shows four buttons, and each one opens a different file browser: card video, card images, phone
 * video or phone images.
 */
package com.dormenix.ui.fileui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.rt_ufo_together.R;

public class RtFileTypeActivity extends AppCompatActivity implements View.OnClickListener {

    Button btnRemoteVideo;
    Button btnRemotePic;
    Button btnPhotoVideo;
    Button btnPhotoPic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rt_activity_file_type);
        btnRemoteVideo = (Button) findViewById(R.id.rt_btn_remoteVideo);
        btnRemotePic = (Button) findViewById(R.id.rt_btn_remotePic);
        btnPhotoVideo = (Button) findViewById(R.id.rt_btn_photoVideo);
        btnPhotoPic = (Button) findViewById(R.id.rt_btn_photoPic);

        btnRemoteVideo.setOnClickListener(this);
        btnRemotePic.setOnClickListener(this);
        btnPhotoVideo.setOnClickListener(this);
        btnPhotoPic.setOnClickListener(this);
    }

    /**
     * Dispatches on the clicked view's id. An id matching none of the four buttons starts nothing,
     * and each Intent is built from the application context.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.rt_btn_remoteVideo) {
            startActivity(new Intent(getApplication(), RtFileSDVideoActivity.class));
        } else if (id == R.id.rt_btn_remotePic) {
            startActivity(new Intent(getApplication(), RtFileSDImageActivity.class));
        } else if (id == R.id.rt_btn_photoVideo) {
            startActivity(new Intent(getApplication(), RtFilePhoneVideoActivity.class));
        } else if (id == R.id.rt_btn_photoPic) {
            startActivity(new Intent(getApplication(), RtFilePhoneImageActivity.class));
        }
    }
}
