/*
 * Plays one video file whose path comes in the "filename" extra. It tries the platform VideoView
 * first and switches to a presenter-driven player on a SurfaceView if VideoView reports an error.
 * Two flags decide which player the seek bar and chronometer drive, and make sure the switch
 * happens at most once. onStart reads the duration in seconds to size the seek bar, and each
 * chronometer tick copies the current position into the bar and the time label; the presenter
 * route reports length and progress through its view callbacks instead.
 */
package com.dormenix.ui.fileui;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.rt_ufo_together.R;
import com.dormenix.other.SystemUtils;
import com.dormenix.presenter.RtFilePhoneVideoPlayPresenter;
import com.dormenix.presenter.inter.RtFilePhoneVideoPlayView;

import org.libsdl.app.SDLActivity;

/**
 * 视频播放
 */
public class RtFilePhoneVideoPlayActivity extends SDLActivity {
    /**
     * Shown and used only by the presenter player after a switch.
     */
    SurfaceView surfaceView;
    ProgressBar progressBar;
    Chronometer tvCurrentTime;
    SeekBar sbVideo;
    TextView tvTotalTime;
    TextView tvTitle;
    ImageView ivVideoBack;
    String fileUrl;
    RtFilePhoneVideoPlayPresenter presenter;
    VideoView videoView;
    private MediaController mMediaController;
    /**
     * True while VideoView drives playback. The error listener sets it to false, and from then on
     * seeking and ticks go to the presenter.
     */
    boolean isCanUseSysVideoView=true;
    /**
     * Makes sure initPresenter runs at most once, even if VideoView reports several errors.
     */
    boolean isInit =false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rt_activity_file_phone_video_play);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Assigning flags replaces every window flag with FLAG_FULLSCREEN, rather than adding it
        // to the existing ones.
        lp.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(lp);
        // Lets the layout extend under the system bars.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        //视频h历史回放
        fileUrl = getIntent().getStringExtra("filename");

        surfaceView = (SurfaceView)findViewById(R.id.rt_surfaceView);
        progressBar = (ProgressBar)findViewById(R.id.rt_progressBar);
        tvCurrentTime = (Chronometer)findViewById(R.id.rt_tv_currentTime);
        sbVideo = (SeekBar)findViewById(R.id.rt_sb_video);
        tvTotalTime = (TextView) findViewById(R.id.rt_tv_totalTime);
        tvTitle = (TextView)findViewById(R.id.rt_tv_title);
        ivVideoBack = (ImageView)findViewById(R.id.iv_video_show_back);
        ivVideoBack.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                RtFilePhoneVideoPlayActivity.this.finish();
            }
        });
        //初始化Titile
        tvTitle.setText(fileUrl);

        videoView =(VideoView)findViewById(R.id.rt_videoView);
        progressBar.setVisibility(View.GONE);


        isCanUseSysVideoView =true;
        // The same path string is also given to MediaMetadataRetriever in onStart and to the
        // presenter if playback switches over.
        Uri uri = Uri.parse(fileUrl);
        mMediaController = new MediaController(this);

        videoView.setVideoURI(uri);

        videoView.requestFocus();

        // Stops VideoView and starts the presenter player the first time an error occurs.
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener, which would close the activity.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                videoView.stopPlayback();
                isCanUseSysVideoView =false;
                if (isInit==false){
                    isInit=true;
                    //使用第三方
                    initPresenter(fileUrl);
                }
                return true;
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Fills the seek bar and then closes the activity when VideoView finishes.
                sbVideo.setProgress(sbVideo.getMax());
                finish();
            }
        });

        sbVideo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The bar's progress is in seconds and VideoView seeks in milliseconds, so
                // progress 42 becomes seekTo(42000). The presenter gets the raw progress value.
                if (isCanUseSysVideoView==true){
                    videoView.seekTo(seekBar.getProgress()*1000);
                    //进去播放状态
                    progressBar.setVisibility(View.GONE);
                }else{
                    if(presenter!=null){
                        presenter.playSeekTo(seekBar.getProgress());
                    }
                }

            }
        });

        // VideoView positions come in milliseconds and are rounded to whole seconds with
        // Math.rint, so 12700 gives 13. Ties go to the even number, so 12500 gives 12.
        tvCurrentTime.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                if(isCanUseSysVideoView==true){
                    //初始化进度条
                    double position=videoView.getCurrentPosition();
                    int sec = (int)Math.rint((float)(position/1000));
                    sbVideo.setProgress(sec);
                    // SeekBar clamps progress at its max, so this test becomes true when the end
                    // is reached, and then the timer stops.
                    if (sbVideo.getProgress()>=sbVideo.getMax()) {
                        tvCurrentTime.stop();
                    }

                    tvCurrentTime.setText(SystemUtils.getTimerByPts(sec));
                }else{
                    if(presenter!=null){
                        // In presenter mode the seconds come from getCurrentPts, and the timer is
                        // not stopped at the end.
                        int sec = (int)Math.rint(presenter.getCurrentPts());
                        sbVideo.setProgress(sec);
                        tvCurrentTime.setText(SystemUtils.getTimerByPts(sec));
                    }
                }
            }
        });


        doBund();
    }
    /**
     * Creates the presenter player, whose callbacks size the seek bar from the total PTS and show
     * or hide the progress spinner during seeks and loading. Every setter runs before playStart.
     */
    public void initPresenter(String fileUrl){
        presenter = new RtFilePhoneVideoPlayPresenter(new RtFilePhoneVideoPlayView() {
            @Override
            public void callBack_totalFramePts(int totalFramePts) {
                sbVideo.setMax(totalFramePts);
                tvTotalTime.setText(SystemUtils.getTimerByPts(totalFramePts));
            }

            @Override
            public void callBack_seekToPtsStatus(int status) {
                progressBar.setVisibility(View.GONE);
                // Any status other than 1 is treated as a failed seek and shows a toast.
                if (status!=1){
                    Toast.makeText(getApplicationContext(), "快进失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void callBack_seekToPtsStart() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void callBack_onLoadEnd() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void callBack_onLoading() {
                // The loading spinner appears only once playback has switched to the presenter.
                if(isCanUseSysVideoView==false)
                    progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void callBack_playEnd() {
                sbVideo.setProgress(sbVideo.getMax());
            }

            @Override
            public Context getMyContext() {
                return RtFilePhoneVideoPlayActivity.this;
            }
        });

        surfaceView.setVisibility(View.VISIBLE);
        presenter.setFileUrl(fileUrl);
        presenter.setSurfaceView(surfaceView);
        presenter.onStart();
        presenter.setRtDeviceCmdUtils(rtDeviceCmdUtils);
        presenter.playStart();
    }

    @Override
    protected void onStart(){
        super.onStart();

        // VideoView is started on every onStart. Duration in milliseconds is divided by 1000 using
        // integer division, so 95800 gives 95.
        videoView.start();
        try {

            MediaMetadataRetriever retr = new MediaMetadataRetriever();
            retr.setDataSource(fileUrl);
            String time = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // If the duration is missing, parseInt throws and the catch skips the rest. The bar
            // keeps its default max and the chronometer never starts, so no ticks update the
            // position.
            int totalTime = Integer.parseInt(time)/1000;

            sbVideo.setMax(totalTime);
            tvTotalTime.setText(SystemUtils.getTimerByPts(totalTime));
            tvCurrentTime.start();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        //视频停止
        videoView.stopPlayback();
        // Stopping the chronometer here halts the tick updates while stopped. The presenter is
        // stopped only if a switch created it.
        tvCurrentTime.stop();
        if(presenter!=null)
            presenter.onStop();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the doBund call at the end of onCreate.
        unBund();

        if(presenter!=null)
            presenter.dettach();
    }

    @Override
    public void OnServiceConnected() {

    }


}
