/*
 * Plays one recorded video, whose location comes from the "recpath" intent extra, on a full-screen
 * surface through a presenter. The presenter receives the path and surface in onCreate, the device
 * command object in OnServiceConnected (which then starts the stream), and the start/stop
 * lifecycle events. It reports back through callbacks that show or hide the spinner, set the seek
 * bar's range and position in pts units, report the result of a seek, and close the screen when
 * playback ends.
 */
package com.dormenix.ui.fileui;

import android.content.Context;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rt_ufo_together.R;
import com.dormenix.other.SystemUtils;
import com.dormenix.presenter.RtFileSDVideoPlayPresenter_Rt;
import com.dormenix.presenter.inter.RtFileSDVideoPlayView;
import com.dormenix.ui.RtBaseActivity;

public class RtFileSDVideoPlayActivity_Rt extends RtBaseActivity implements RtFileSDVideoPlayView {

    SurfaceView surfaceView;
    ProgressBar progressBar;
    RtFileSDVideoPlayPresenter_Rt presenter;
    String fileUrl;
    SeekBar sbVideo;
    TextView tvCurrentTime;
    TextView tvTotalTime;
    RelativeLayout layoutContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rt_activity_file_sdvideo_player__ipcam);
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Plain assignment replaces every existing window flag with FLAG_FULLSCREEN alone, and the
        // next line then adds FLAG_LAYOUT_NO_LIMITS.
        attrs.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // The path is handed to the presenter before the surface is set and before the service
        // connection starts the stream.
        fileUrl = getIntent().getStringExtra("recpath");
        presenter = new RtFileSDVideoPlayPresenter_Rt(this);
        presenter.setFileUrl(fileUrl);
        surfaceView = (SurfaceView) findViewById(R.id.rt_surfaceView);
        layoutContent = (RelativeLayout) findViewById(R.id.layout_content);
        progressBar = (ProgressBar) findViewById(R.id.rt_progressBar);
        tvCurrentTime = (TextView) findViewById(R.id.rt_tv_currentTime);
        sbVideo = (SeekBar) findViewById(R.id.rt_sb_video);
        tvTotalTime = (TextView) findViewById(R.id.rt_tv_totalTime);
        sbVideo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // A seek is issued only when the user lifts their finger, so dragging does not send
            // repeated seeks. The progress value is in pts because totalFramePtsCallBack and
            // getCurrentPtsCallBack set the bar in those units.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                presenter.playSeekTo(seekBar.getProgress());
            }
        });
        presenter.setSurfaceView(surfaceView);

        doBund();
    }

    @Override
    protected void onStart() {
        super.onStart();
        presenter.onStart();
    }

    @Override
    public void OnServiceConnected() {
        presenter.setRtDeviceCmdUtils(rtDeviceCmdUtils);
        presenter.getStreamVideo();
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unBund();
        presenter.dettach();
    }

    @Override
    public void onLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadEnd(String url) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onProgressMax(int max) {

    }

    @Override
    public int getProgressPts() {
        return 0;
    }

    @Override
    public int getCurrentProgress() {
        // Returns the bar's position in pts, as last set by playback or by the user dragging it.
        return sbVideo.getProgress();
    }

    @Override
    public void onPlayEnd() {
        finish();
    }

    @Override
    public void getCurrentPtsCallBack(final int curPts) {
        // Posted to the main thread so the time label and bar are updated safely from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvCurrentTime.setText("" + SystemUtils.getTimerByPts(curPts));
                sbVideo.setProgress(curPts);
            }
        });
    }

    @Override
    public void totalFramePtsCallBack(int totalPts) {
        // Sets the seek bar's range to the total pts, so its positions map one to one to pts
        // values.
        sbVideo.setMax(totalPts);
        tvTotalTime.setText(SystemUtils.getTimerByPts(totalPts));
    }

    @Override
    public void seekToPtsStart() {

    }

    @Override
    public void seekToPtsStatusCallBack(int success) {
        // Only a status of 1 counts as success; every other value shows the failure message.
        if (success == 1) {
            Toast.makeText(this, "快进成功", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "快进失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Context getMyContext() {
        return this;
    }
}
