/*
 * Small chooser screen whose two buttons both open FileMediaPickActivity, passing "isLocal" true
 * from the folder button and false from the card button. The back button plays a ding when the
 * ring setting is on and closes the screen. Any call to finish returns to RtLivePlayActivity when
 * the launcher passed activityName "rt".
 */
package com.belveza.yeeplane.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.belveza.yeeplane.R;
import com.dormenix.ui.RtLivePlayActivity;
import com.belveza.yeeplane.utils.SaveData;
import com.belveza.yeeplane.utils.SoundPlayUtils;

public class FileFromPickActivity extends Activity implements View.OnClickListener {
    private ImageView back,folder,sdCard;
    /**
     * Read once in initData; it gates both SoundPlayUtils.init and playVoice, so play is only
     * reached after init has run.
     */
    private boolean isRing;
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
        sdCard = (ImageView) findViewById(R.id.iv_local_photo);
        folder = (ImageView) findViewById(R.id.iv_local_video);
        // The layout's local-video and local-photo views are reused here as the folder and SD-card
        // buttons and shrunk to 70%, so their click cases in onClick keep the layout ids.
        folder.setImageResource(R.mipmap.btn_local);
        sdCard.setImageResource(R.mipmap.btn_card);
        folder.setScaleX(0.7f);
        folder.setScaleY(0.7f);
        sdCard.setScaleX(0.7f);
        sdCard.setScaleY(0.7f);
    }

    private void initEvent() {

    }

    private void initData() {
        back.setOnClickListener(this);
        folder.setOnClickListener(this);
        sdCard.setOnClickListener(this);
        isRing = SaveData.getRing();
        if (isRing) {
            SoundPlayUtils.init(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                playVoice();
                finish();
                break;
            case R.id.iv_local_video:
                Intent intent = new Intent(this, FileMediaPickActivity.class);
                intent.putExtra("isLocal", true);
                startActivity(intent);
                playVoice();
                break;
            case R.id.iv_local_photo:
                Intent intent2 = new Intent(this, FileMediaPickActivity.class);
                intent2.putExtra("isLocal", false);
                startActivity(intent2);
                playVoice();
                break;
        }

    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish for every path that finishes this screen, so leaving a screen
        // opened from the live view starts RtLivePlayActivity again.
        String stringExtra = getIntent().getStringExtra("activityName");
        if(stringExtra != null && stringExtra.equals("rt")){
            startActivity(new Intent(this,RtLivePlayActivity.class));
        }
    }
    private void playVoice(){
        if(isRing) {
            SoundPlayUtils.play(SoundPlayUtils.SOUND_DING);
        }
    }
}
