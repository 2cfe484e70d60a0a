/*
 * Plays a video file kept on the device's SD card. getStreamVideo asks the device over the command
 * channel to open a stream, and the reply comes back as an EventBus Bundle. On success, native
 * RTVideoSD playback starts on a worker thread and draws to the surface passed in at
 * surfaceCreated. Native events then report first frames, total length and seek results, and a
 * once-a-second timer sends the current position to the view. The calling order is register in the
 * constructor, setSurfaceView, onStart, setFileUrl, getStreamVideo, then onStop and dettach;
 * isSeeking and seekState are shared between the seek path and the timer.
 */
package com.dormenix.presenter;

import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.rt_ufo_together.R;
import com.bravador.RTVideoSD;
import com.dormenix.presenter.inter.RtFileSDVideoPlayView;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件SD视频播放器
 */

public class RtFileSDVideoPlayPresenter_Rt extends RtBasePresenter<RtFileSDVideoPlayView> {
    SurfaceHolder surfaceHolder;
    String fileName;
    String fileUrl;
    String newFileName;
    /**
     * Placeholder length until a type 17 native event replaces it with the real total.
     */
    int totalFramePts = 100000000;
    /**
     * True from playSeekTo until a type 18 native event reports the seek result; while it is true
     * the timer sends no positions.
     */
    boolean isSeeking = false;
    /**
     * Set when the seek result status is 1. The timer then sends nothing until the view's progress
     * is ahead of the native pts: progress 5000 against native 4000 clears it, against 6000 it
     * stays set.
     */
    boolean seekState = false;
    boolean isPlay = false;
    /**
     * While true, every RTVideoSD call in this class is skipped.
     */
    boolean isUserLive555 = false;
    Timer timer;
    TimerTask timerTask;
    RtFileSDVideoPlayView fileSDVideoPlayView;

    public RtFileSDVideoPlayPresenter_Rt(RtFileSDVideoPlayView view) {
        super(view);
        fileSDVideoPlayView = view;
        // All three subscribers take a Bundle, so EventBus hands every posted Bundle to each of
        // them; the matching unregister is in dettach.
        EventBus.getDefault().register(this);
    }

    public void setFileUrl(String url) {
        // fileName is what getStreamVideo asks the camera for; fileUrl is what RTVideoSD.start plays.
        this.fileName = this.fileUrl = url;
    }

    public void setSurfaceView(SurfaceView mSurfaceView) {
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                // The native renderer needs the real Surface, so this can only happen once the
                // surface has been created.
                if (!isUserLive555)
                    RTVideoSD.DrawInit(holder.getSurface());

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
    }

    public void onStart() {
        // The view stays in its loading state until onLoadEnd is called from the socket or native
        // event handlers.
        fileSDVideoPlayView.onLoading();
        if (!isUserLive555)
            RTVideoSD.init();
    }

    public void getStreamVideo() {
        if (this.fileName == null) {
            Toast.makeText(fileSDVideoPlayView.getMyContext(), R.string.rt_fileError, Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d("test", "fileUrl=" + fileName);
        // The answer arrives later as a "streamvideo_res" message in onSocketEvent, not as a
        // return value.
        rtDeviceCmdUtils.StreamVideoWithMaks(fileName, 0, 0, null);
    }

    @Override
    public void onTimeOut() {

    }


    public void onStop() {
        // Both sleeps block the calling thread, for 700 ms in total when native playback is in
        // use.
        if (!isUserLive555) {
            RTVideoSD.stop();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // newFileName is set only after a successful stream reply, so a finish request is sent
        // only for a stream that opened.
        if (this.newFileName != null) {
            rtDeviceCmdUtils.StreamVideoFinish(newFileName, null);
        }

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (this.isPlay) {
            isPlay = false;
        }
    }


    /**
     * Any earlier timer is cancelled first, so repeated "start_showlive" events don't stack
     * several timers.
     */
    public void getPtsTimer() {
        if (this.timer != null)
            this.timer.cancel();
        if (this.timerTask != null)
            this.timerTask.cancel();
        this.timer = new Timer();
        this.timerTask = new TimerTask() {
            @Override
            public void run() {
                fileSDVideoPlayView.getProgressPts();
                if (!isSeeking) {
                    if (seekState) {
                        if (fileSDVideoPlayView.getProgressPts() > RTVideoSD.getCurPts())
                            seekState = false;
                    } else {
                        fileSDVideoPlayView.getCurrentPtsCallBack((int) RTVideoSD.getCurPts());
                    }
                }
            }
        };
        // First run after one second, then once every second.
        this.timer.schedule(timerTask, 1000, 1000);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSocketEvent(Bundle data) {
        String message_type = data.getString("socket_msg_type");
        // Bundles without this key are meant for the other subscribers and are ignored here.
        if (message_type == null)
            return;
        if (message_type.equals("socket_send_faile")) {

        } else if (message_type.equals("socket_connect_faile")) {

        } else if (message_type.equals("socket_msg_receive")) {
            String json = data.getString("socket_msg_receive");
            try {
                JSONObject jsonObject = new JSONObject(json);
                String type = jsonObject.getString("type");
                if ("streamvideo_res".equals(type)) {
                    int status = jsonObject.getInt("status");
                    // any status other than 70144 means the stream could not be opened
                    if (status != 70144) {
                        Toast.makeText(fileSDVideoPlayView.getMyContext(), R.string.file_crash, Toast.LENGTH_SHORT).show();
                        fileSDVideoPlayView.onLoadEnd("");
                        isPlay = false;
                        return;
                    }
                    // The stream is open now; onStop finishes it under this name.
                    newFileName = fileName;
                    fileSDVideoPlayView.onLoadEnd(fileUrl);

                    if (!isUserLive555) {
                        // RTVideoSD.start runs off the main thread, and isPlay becomes true only
                        // after it returns.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                RTVideoSD.start(1, 1, RtFileSDVideoPlayPresenter_Rt.this.fileUrl);
                                RtFileSDVideoPlayPresenter_Rt.this.isPlay = true;
                            }
                        }).start();
                    }


                } else if ("streamvideofinish_res".equals(type)) {

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJniEvent(Bundle data) {
        String message_type = data.getString("jni_msg_type");
        if (message_type == null)
            return;
        if (message_type.equals("rtsp_open_faile")) {
            Toast.makeText(fileSDVideoPlayView.getMyContext(), R.string.rt_rtsp_open_faile, Toast.LENGTH_SHORT).show();
            // Failure and first-frame events both pass "" to onLoadEnd, which ends the loading
            // state without a new URL.
            fileSDVideoPlayView.onLoadEnd("");
        } else if (message_type.equals("start_showlive")) {
            fileSDVideoPlayView.onLoadEnd("");
            // Position polling starts only once native playback reports that it is showing video.
            getPtsTimer();

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJniVideoInfoEvent(Bundle data) {
        try {
            // Bundle.getInt gives 0 for a missing key, so bundles without "type" match neither
            // branch.
            int type = data.getInt("type");
            if (type == 17) {
                this.totalFramePts = data.getInt("data");
                Log.d("test", "totalFramePts=" + totalFramePts);
                fileSDVideoPlayView.totalFramePtsCallBack(totalFramePts);
            } else if (type == 18) {
                isSeeking = false;
                int status = data.getInt("data");
                seekState = status == 1;
                fileSDVideoPlayView.seekToPtsStatusCallBack(status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dettach() {
        super.dettach();
        // Without this, the presenter would keep receiving every posted Bundle after the view is
        // gone.
        EventBus.getDefault().unregister(this);
        // Stops the timer thread from calling into a detached view.
        if (this.timerTask != null)
            this.timerTask.cancel();
        if (this.timer != null)
            this.timer.cancel();
    }

    public void playSeekTo(int pts) {
        // Set before the native seek, so the timer stops sending positions until the type 18
        // result arrives.
        isSeeking = true;
        fileSDVideoPlayView.seekToPtsStart();
        if (!isUserLive555)
            RTVideoSD.SeekTo(pts);
    }
}
