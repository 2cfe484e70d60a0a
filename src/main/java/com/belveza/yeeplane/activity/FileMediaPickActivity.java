/*
 * Second-level picker that uses the same layout as FileFromPickActivity. The launcher's "isLocal"
 * flag decides which icons show: when it is false, the local photo and video icons are hidden and
 * the remote ones shown. The remote icons open RtFilePhoneVideoActivity or
 * RtFilePhoneImageActivity, and back closes the screen. finish follows the same "activityName"
 * rule as the chooser.
 */
package com.belveza.yeeplane.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.belveza.yeeplane.R;
import com.dormenix.ui.RtLivePlayActivity;
import com.dormenix.ui.fileui.RtFilePhoneImageActivity;
import com.dormenix.ui.fileui.RtFilePhoneVideoActivity;

public class FileMediaPickActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView back,ivLocalPhoto,ivLocalVideo,ivRemotePhoto,ivRemoteVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_pick);
        initView();
        initData();
        initEvent();
    }

    private void initView() {
        back = (ImageView) findViewById(R.id.back);
        ivLocalVideo = (ImageView) findViewById(R.id.iv_local_video);
        ivLocalPhoto = (ImageView) findViewById(R.id.iv_local_photo);
        ivRemoteVideo = (ImageView) findViewById(R.id.iv_remote_video);
        ivRemotePhoto = (ImageView) findViewById(R.id.iv_remote_photo);
        // Precondition: the launching intent must carry extras, as FileFromPickActivity's always
        // do; a missing "isLocal" key reads as false and shows the remote icons.
        boolean isLocal = getIntent().getExtras().getBoolean("isLocal");
        // When isLocal is true, no visibility is changed, so the icons stay as the layout declares
        // them.
        if(!isLocal){
            ivLocalPhoto.setVisibility(View.GONE);
            ivLocalVideo.setVisibility(View.GONE);
            ivRemotePhoto.setVisibility(View.VISIBLE);
            ivRemoteVideo.setVisibility(View.VISIBLE);
        }
    }

    private void initEvent() {

    }

    private void initData() {
        back.setOnClickListener(this);
        ivLocalVideo.setOnClickListener(this);
        ivLocalPhoto.setOnClickListener(this);
        ivRemoteVideo.setOnClickListener(this);
        ivRemotePhoto.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.iv_remote_video:
                startActivity(new Intent(this, RtFilePhoneVideoActivity.class));
                break;
            case R.id.iv_remote_photo:
                startActivity(new Intent(this, RtFilePhoneImageActivity.class));
                break;

        }

    }

    @Override
    public void finish() {
        super.finish();
        // Reads this screen's own launching intent; FileFromPickActivity does not forward
        // "activityName", so this only fires when another launcher sets it.
        String stringExtra = getIntent().getStringExtra("activityName");
        if(stringExtra != null && stringExtra.equals("rt")){
            startActivity(new Intent(this, RtLivePlayActivity.class));
        }
    }
}
