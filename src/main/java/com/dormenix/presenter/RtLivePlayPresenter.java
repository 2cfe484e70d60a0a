/*
 * Drives live video from a Wi-Fi camera device and feeds frames, status and media files to the
 * RtLivePlayView. The constructor registers with EventBus and installs the native callbacks.
 * onStart begins a one-second timer thread and asks the device for its state. onSocketEvent
 * handles JSON replies: the video status reply requests a stream, and the stream reply starts the
 * RTSP player. onJniEvent then handles player events such as start of display, SD card state and
 * recording. Many boolean flags are shared between the timer thread, the main thread and the
 * native callbacks, and recordings and snapshots go to the device SD card when one is reported,
 * otherwise to the phone. onStop and dettach undo this setup.
 */
package com.dormenix.presenter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.drasatix.Const;
import com.rt_ufo_together.R;
import com.bravador.Hardward;
import com.bravador.RTDeviceCmd;
import com.bravador.RTNativeCallBack;
import com.bravador.RTVideoLive;
import com.bravador.UAVNative;
import com.dormenix.other.SharedPreferenceUtils;
import com.dormenix.other.SystemUtils;
import com.dormenix.other.VideoCaptureRecord;
import com.dormenix.other.WifiUtils;
import com.dormenix.presenter.inter.RtLivePlayView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class RtLivePlayPresenter extends RtBasePresenter<RtLivePlayView> {

    /**
     * Timer and task built by getHeartbeat; both are cancelled and replaced on every getHeartbeat
     * call and cancelled in dettach.
     */
    Timer mTimer;
    TimerTask mTimerTask;

    /**
     * Tick counter, starting at 1. The heartbeat test reads it before its post-increment and the
     * socket-check test reads it after, so with the default interval of 4 the first socket check
     * runs on the third tick, when the counter has become 4.
     */
    int mTimerTaskRunCount = 1;

    private static final int AUDIO_BUFFER_START_CODE = 0xff00ff;

    static final int mStartCacheNum = 1;

    /**
     * Surfaces wrapping the two TextureViews. The right one is handed to Draw2Init again on
     * onStart and on socket connect success, so it must survive stop/start; dettach clears both.
     */
    private Surface mSurface_r;
    private Surface mSurface_l;

    /**
     * View ids; the left id is the RIGHT_OF anchor for the right view in split layouts, so
     * setTextureViewLeft must run before any split layout is built.
     */
    int mTextureViewLeftId = 0;
    int mTextureViewRightId = 0;

    /**
     * Toggled by SplitScreen and forced back to false by initTextureViewSize.
     */
    boolean mIsSplitScreen = false;

    /**
     * Margins in pixels for the split layouts; the left and right values stay 0 in this class, and
     * the middle gap is set by setTextureSpan and reset to 0 by SplitScreen.
     */
    private int gl_padding_l = 0;
    private int gl_padding_r = 0;
    private int gl_padding_m = 0;

    /**
     * mIsRecordOn follows whichever recorder was toggled last, while the SD and phone flags each
     * keep their own toggle state.
     */
    boolean mIsRecordOn = false;
    boolean mIsSDRecordOn = false;
    boolean mIsPhoneRecordOn = false;

    /**
     * mIsSyncTime asks for a clock push once playback starts; mIsHaveSyncTime limits that to one
     * push per connection and is set true on connect or RTSP failure so no push is tried then.
     */
    boolean mIsSyncTime = false;
    boolean mIsHaveSyncTime = false;

    /**
     * mIsHaveSDCard changes only through "sdcard_state" JNI events and picks SD versus phone for
     * every record and snapshot call; mContinuousCapture is the count sent with each SD
     * TakePicture command.
     */
    boolean mIsHaveSDCard = false;
    int mContinuousCapture = 1;
    boolean mIsSnapShoting = false;

    /**
     * Stream properties; resolution, fps, width and height are overwritten by each
     * "getvideostatus_res" reply, and width and height also size phone snapshots and capture
     * recordings.
     */
    int gl_FFmpeg = 1;
    int resolution = 0;
    int width = 1280, height = 720;
    int fps = 0;
    int mirror = 0;
    int flip = 0;
    int batterynum;
    int interpolation_width;
    int interpolation_height;

    /**
     * Snapshot bitmap, written on the caller's thread and then read and possibly replaced by the
     * saving thread.
     */
    Bitmap bmp = null;
    /**
     * True from onStop until the next onStart; socket and JNI events, retries and the delayed
     * reconnect all do nothing while it is set.
     */
    boolean isStop = false;
    /**
     * Stays true while MatchingWiFiName is empty, because getVideoState only recomputes it when
     * the list has entries; when false, checkSocketStatus never reconnects.
     */
    boolean isMatchWifiName = true;

    /**
     * SSID substrings the connected network must contain; an empty array disables the check.
     */
    String[] MatchingWiFiName = {};

    RtLivePlayView livePlayView;
    WifiManager wifiManager;
    /**
     * Path of the last phone recording, used for the media-store refresh after it stops.
     */
    String recPath = "";

    /**
     * Set once the status queries have been sent on the current connection, so getVideoState sends
     * them only once; every disconnect path clears it so the next connection queries again.
     */
    boolean isHaveGetVideoState = false;
    /**
     * True until the first status query is sent; checkSocketStatus reconnects a socket that is
     * connected but has never been queried while this holds.
     */
    boolean isFirstConnSocket = true;
    /**
     * Each action has a pair of flags: the user flag is set when the action starts and the
     * heartbeat clears it after three ticks, and the received flag lets only the first matching
     * reply or JNI event reach the view.
     */
    boolean isUserTakePic = false;
    boolean isReceiveTakePicState = false;
    boolean isUserRecVideo = false;
    boolean isReceiveRecState = false;
    boolean isEnableAudio = false;
    boolean isOpenAudio = false;
    /**
     * Set from "jni_msg_type_capcity" events; while true, SD recording and SD snapshots are
     * refused.
     */
    boolean isTFCardFull = false;
    /**
     * When true, the heartbeat picks the player's cache frame count from the Wi-Fi signal each
     * second.
     */
    boolean mIsAutoFixCacheNum = false;
    boolean mIsEnableRVSReceive = false;
    /**
     * Blocks a second onRetryPlayLive until the delayed reconnect task runs 1.5 s later.
     */
    boolean mIsRetrying = false;
    boolean mIsEnableSubscribe = false;

    /**
     * Ticks between socket checks: 4 by default, lowered by each retry to a floor of 3, and reset
     * to 4 when display starts.
     */
    int mCheckConnectTimeSpace = 4;

    /**
     * Both flags are passed to setCallBackDecodeData as 1/0 only at "start_showlive", so changes
     * apply from the next stream start.
     */
    boolean mIsBlockVideoDecodeData = false;
    boolean mIsCallBackVideoDecodeData = false;

    /**
     * When true, a retry stops an active phone recording before reconnecting.
     */
    boolean mIsRetryAndStopRec = true;

    /**
     * Stream name from "streamvideo_res"; while non-empty, onStop tells the device the stream has
     * finished.
     */
    String fileName = "";
    private int currentSocketLine = 1;

    /**
     * Previous traffic counter reading, so each tick reports the bytes received since the last
     * tick.
     */
    private int mBeforeReceiveTraffic = 0;
    /**
     * Target snapshot size; -1 in either field keeps the captured bitmap size.
     */
    private int takePicToPhoneWidth = -1;
    private int takePicToPhoneHeight = -1;

    /**
     * When true, split views take the full screen height instead of a 16:9 height.
     */
    boolean mIs3dFullScreen = false;

    /**
     * Recorder used by the capture-record path, separate from the native MP4 recorder.
     */
    private VideoCaptureRecord videoCaptureRecord = null;

    /**
     * Static, so it is shared by every presenter; callers use tryLock, and a caller that finds it
     * held skips stop/exit instead of waiting.
     */
    private  static Lock stopVideoLock = new ReentrantLock();

    String protocol_name;

    int recVideoTicks = 0;

    public RtLivePlayPresenter(RtLivePlayView livePlayView) {
        super(livePlayView);
        this.livePlayView = livePlayView;

        // Registered first so socket and JNI events from the steps below are not missed; dettach
        // unregisters.
        EventBus.getDefault().register(this);

        videoCaptureRecord = new VideoCaptureRecord(livePlayView.getMyContext());

        wifiManager = (WifiManager) livePlayView.getMyContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        registerVideoAndAudioStream();
        registerVideoDecodeStream();

        // With stored command line type 2, an existing command connection is dropped; the
        // heartbeat's socket check then sees it disconnected and reconnects.
        if (SharedPreferenceUtils.getCmdLineType(livePlayView.getMyContext()) == 2) {
            if (rtDeviceCmdUtils != null) {
                Toast.makeText(livePlayView.getMyContext(), "改变线路为朗通", Toast.LENGTH_SHORT).show();
                rtDeviceCmdUtils.disConnectSocket();
            }
        }

        // Casts the view's context, so the view must supply an Activity or this throws
        // ClassCastException.
        SystemUtils.verifyStoragePermissions((Activity) livePlayView.getMyContext());

        RTVideoLive.setUseOpenGL30(0);
        // Player options read from preferences; the cache count and the bad-packet flag are
        // applied later, at stream start.
        mIsFilterBadPacket = SharedPreferenceUtils.getDropflagStatus(livePlayView.getMyContext());
        mCacheFrame = SharedPreferenceUtils.getCacheFrame(livePlayView.getMyContext());
        mIsAutoFixCacheNum = SharedPreferenceUtils.getAutoFixCache(livePlayView.getMyContext());
        mContinuousCapture = SharedPreferenceUtils.getTakePicCount(livePlayView.getMyContext());
        mIsEnableRVSReceive = SharedPreferenceUtils.getRvsRecevieState(livePlayView.getMyContext());
        // Connects and subscribes to the RVS endpoint from Const when enabled; dettach or
        // setEnableRVSReceive(false) disconnects.
        if (mIsEnableRVSReceive) {
            UAVNative.RVSTConnect(Const.rvs_ip, Const.rvs_port, 2, 0);
            UAVNative.RVSTSubscribe(1);
        }
        RTVideoLive.setNoDataToConnLimit(SharedPreferenceUtils.getNoDataReceiveLimit(livePlayView.getMyContext()));
        mIsEnableSubscribe = SharedPreferenceUtils.getRvsEnableSubscribe(livePlayView.getMyContext());
        Log.d("zsr", "RtLivePlayPresenter: mIsEnableRVSReceive = " + mIsEnableRVSReceive + ", mIsEnableSubscribe = " + mIsEnableSubscribe);
        // Starts the native subscribe-data thread, which dettach or setEnableSubscribe(false)
        // destroys.
        if (mIsEnableSubscribe) {
            UAVNative.RVSTCreatSubscribeDataThread();
        }
    }

    /**
     * Only read at the next "start_showlive" event.
     */
    public void setSyncTime(boolean isSyncTime) {
        mIsSyncTime = isSyncTime;
    }

    /**
     * Installs a callback with an empty body, so audio data from the native layer is dropped here.
     */
    public void registerVideoAndAudioStream() {
        RTNativeCallBack.onAudioStream = new RTNativeCallBack.OnAudioStream() {
            @Override
            public void AudioStreamBack(byte[] data, int len, int pts) {

            }
        };
    }

    /**
     * The callback lives in a static field, so the most recently registered presenter gets the
     * frames; onStop sets it to null and onStart registers it again.
     */
    public void registerVideoDecodeStream() {
        RTNativeCallBack.videoDecodeSteamCallBack = new RTNativeCallBack.VideoDecodeSteamCallBack() {
            @Override
            public void onVideoDecodeData(ByteBuffer buffer, int type) {


                // The size handed to the view comes from resolution alone: 0 gives 640x320, any
                // other value 1280x720, whatever width and height the device reported.
                if (resolution == 0) {
                    if (mView != null) {
                        mView.callBack_onVideoBuffer(buffer, 640, 320);
                    }
                } else {
                    if (mView != null) {
                        mView.callBack_onVideoBuffer(buffer, 1280, 720);
                    }
                }

            }
        };
    }

    /**
     * Cancels any earlier timer before making a new one, so repeated onStart calls never leave two
     * tick loops; every view callback below runs on the Timer thread, not the main thread.
     */
    public void getHeartbeat() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        mTimer = new Timer();
        mTimerTask = new TimerTask() {

            @Override
            public void run() {
                // The counter starts at 1, so the first heartbeat byte is sent on the 15th tick
                // and then every 15 ticks, about every 15 s.
                if (mTimerTaskRunCount++ % 15 == 0) {
                    rtDeviceCmdUtils.setHeartBeatByte();
                }
                livePlayView.callBack_getFps(RTVideoLive.getFPS());
                livePlayView.callBack_getCacheNum(RTVideoLive.getCurCacheFrameNum());
                // The saved frame count only matters for phone recording, so it is reported when
                // the card is full or absent and a recording is active.
                if (isTFCardFull || !isHaveSDCard()) {
                    if (isRecordOn()) {
                        livePlayView.callBack_getSaveFrameCount(RTVideoLive.getSaveFrameCount());
                    }
                }

                int wifiSignal = WifiUtils.getWifiSignal(wifiManager);
                if (mIsAutoFixCacheNum) {
                    // Maps the signal in dBm to a cache size: for example -60 gives 2 frames and
                    // -90 gives 5; a reading above 0 or below -100 leaves the count unchanged.
                    if (wifiSignal <= 0 && wifiSignal >= -50) {
                        if (currentSocketLine == 3) {
                            RTVideoLive.setCacheFrameNum(-1);
                        } else {
                            RTVideoLive.setCacheFrameNum(1);
                        }
                    } else if (wifiSignal < -50 && wifiSignal >= -70) {
                        RTVideoLive.setCacheFrameNum(2);
                    } else if (wifiSignal < -70 && wifiSignal >= -80) {
                        RTVideoLive.setCacheFrameNum(3);
                    } else if (wifiSignal < -80 && wifiSignal >= -100) {
                        RTVideoLive.setCacheFrameNum(5);
                    }
                }
                livePlayView.callBack_getWifiSignal(wifiSignal);

                // The first tick reports the whole counter, because the previous reading starts at
                // 0.
                int bytes = RTVideoLive.getReceiveTraffic();
                livePlayView.callBack_getReceiveTraffic(bytes - mBeforeReceiveTraffic);
                mBeforeReceiveTraffic = bytes;

                // Reads the counter after its increment; with interval 3 after a retry, checks
                // land on ticks where the counter is a multiple of 3.
                if (mTimerTaskRunCount % mCheckConnectTimeSpace == 0) {
                    checkSocketStatus();
                }

                if (isUserTakePic) {
                    // takePicTicks is an instance field declared further down; after three ticks
                    // the snapshot window closes and later snap events count as new.
                    takePicTicks++;
                    if (takePicTicks >= 3) {
                        takePicTicks = 0;
                        isUserTakePic = false;
                    }
                }
                if (isUserRecVideo) {
                    recVideoTicks++;
                    if (recVideoTicks >= 3) {
                        recVideoTicks = 0;
                        isUserRecVideo = false;
                    }
                }
            }
        };
        // First run after 1 s, then every 1 s.
        mTimer.schedule(mTimerTask, 1000, 1000);
    }

    /**
     * Runs on the Timer thread. Reconnects when the command socket is down, or when it is up but
     * no status query was ever sent after the first connection. The reply to connectSocket comes
     * back as a "socket_connect_success" event, and onSocketEvent then calls getVideoState.
     */
    private void checkSocketStatus() {
        if (isMatchWifiName && rtDeviceCmdUtils != null) {
            if (!RTDeviceCmd.checkConnectState() || (!isStop && !isHaveGetVideoState && isFirstConnSocket)) {

                if (stopVideoLock.tryLock()) {
                    try{
                        RTVideoLive.stop();
                        RTVideoLive.exit();
                    }finally {
                        stopVideoLock.unlock();
                    }
                }

                isHaveGetVideoState = false;
                // Both flags are cleared so the new connection queries status and syncs time
                // again.
                mIsHaveSyncTime = false;
                rtDeviceCmdUtils.disConnectSocket();
                Log.d("test", "isStop=" + isStop + "   isHaveGetVideoState=" + isHaveGetVideoState + "   isFirstConnSocket=" + isFirstConnSocket);
                try {
                    // The 300 ms pause blocks this timer tick, so the next tick is delayed by that
                    // much.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                WifiUtils.autoConnectDroneWifi(wifiManager, livePlayView.getMyContext());

                rtDeviceCmdUtils.connectSocket(SharedPreferenceUtils.getIP(livePlayView.getMyContext()));
            }

        }
    }

    /**
     * Builds the single-view layout: the right view spans the screen width at a 16:9 height, for
     * example 1920 wide gives 1920*9/16 = 1080 high; a zero size falls back to WRAP_CONTENT.
     */
    public void initTextureViewSize() {
        mIsSplitScreen = false;
        RelativeLayout.LayoutParams lp_right;
        RelativeLayout.LayoutParams lp_left;

        DisplayMetrics Dm = new DisplayMetrics();
        livePlayView.getMyWindowManager().getDefaultDisplay().getMetrics(Dm);
        mScreenWidth = Dm.widthPixels;
        mScreenHeight = Dm.heightPixels;

        int Width = mScreenWidth;

        int Height = mScreenWidth * 9 / 16;

        if (Width == 0 || Height == 0) {
            lp_right = new RelativeLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        } else {
            lp_right = new RelativeLayout.LayoutParams(Width, Height);
        }
        // The left view is shrunk out of sight while not splitting
        lp_left = new RelativeLayout.LayoutParams(2, 2);

        // -1 is RelativeLayout.TRUE, centring the view in its parent.
        lp_right.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

        livePlayView.callBack_setSplit(lp_left, lp_right);
    }

    /**
     * Once the surface exists it becomes the native first draw target. Returning false from the
     * destroy callback means TextureView does not release the SurfaceTexture itself.
     */
    public void setTextureViewLeft(TextureView mTextureView) {
        this.mTextureViewLeftId = mTextureView.getId();

        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                mSurface_l = new Surface(surface);
                Log.d("test", "setTextureViewLeft");
                RTVideoLive.DrawInit(mSurface_l);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    /**
     * The right view is the main display: its surface goes to Draw2Init, and when it is destroyed
     * playback stops and native drawing is torn down.
     */
    public void setTextureViewRight(TextureView mTextureView) {
        this.mTextureViewRightId = mTextureView.getId();
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                mSurface_r = new Surface(surface);
                Log.d("test", "setTextureViewRight");
                RTVideoLive.Draw2Init(mSurface_r);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                Log.d("test", "---onSurfaceTextureDestroyed--");
                RTVideoLive.stop();
                RTVideoLive.DrawDestroy();
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    /**
     * Toggles split mode, rebuilds both layouts, tells the native side how many views to draw
     * into, and returns the new mode.
     */
    public boolean SplitScreen() {
        livePlayView.getTextureViewLeft().setVisibility(View.VISIBLE);
        livePlayView.getTextureViewRight().setVisibility(View.VISIBLE);

        mIsSplitScreen = !mIsSplitScreen;
        RelativeLayout.LayoutParams lp_right;
        RelativeLayout.LayoutParams lp_left;
        // The middle gap is reset here, so split layouts built by this method have no gap until
        // setTextureSpan is called.
        gl_padding_m = 0;

        DisplayMetrics Dm = new DisplayMetrics();
        livePlayView.getMyWindowManager().getDefaultDisplay().getMetrics(Dm);
        mScreenWidth = Dm.widthPixels;
        mScreenHeight = Dm.heightPixels;

        if (mIsSplitScreen) {
            int padding = 0;
            int Width = (mScreenWidth / 2) - padding;
            // Divides by 16 before multiplying by 9, so the height is truncated: 1920 gives 960
            // wide and 960/16*9 = 540 high, but 1080 gives 540 wide and 33*9 = 297 high.
            int Height = ((mScreenWidth / 2) - padding) / 16 * 9;
            if (mIs3dFullScreen) {
                Height = mScreenHeight;
            }
            if (Width == 0 || Height == 0) {
                lp_left = new RelativeLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                lp_right = new RelativeLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            } else {
                lp_left = new RelativeLayout.LayoutParams(Width, Height);
                lp_right = new RelativeLayout.LayoutParams(Width, Height);
            }
            lp_left.setMargins(gl_padding_l, 0, gl_padding_m / 2, 0);
            lp_left.addRule(RelativeLayout.CENTER_VERTICAL);
            lp_right.addRule(RelativeLayout.RIGHT_OF, mTextureViewLeftId);
            lp_right.addRule(RelativeLayout.CENTER_VERTICAL);
            // Gives the right view a left margin of gap/2 + gap, plus 1 when the gap is odd: a gap
            // of 4 gives 2 and 6, a gap of 5 gives 2 and 8.
            if (gl_padding_m % 2 == 0) {
                lp_right.setMargins((gl_padding_m / 2) + gl_padding_m, 0, gl_padding_r, 0);
            } else {
                lp_right.setMargins((gl_padding_m / 2) + 1 + gl_padding_m, 0, gl_padding_r, 0);
            }
            RTVideoLive.setDrawView(2);
        } else {
            int Width = mScreenWidth;
            int Height = mScreenWidth * 9 / 16;
            if (Width == 0 || Height == 0) {
                lp_right = new RelativeLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            } else {
                lp_right = new RelativeLayout.LayoutParams(Width, Height);
            }
            // Shrinks the left view to 2x2 pixels in single-view mode.
            lp_left = new RelativeLayout.LayoutParams(2, 2);
            lp_right.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            RTVideoLive.setDrawView(1);
        }

        livePlayView.callBack_setSplit(lp_left, lp_right);

        return mIsSplitScreen;
    }

    /**
     * Rebuilds the split layout with a gap: each view loses padding from half the screen width,
     * for example 1920 and 40 give 920 wide and 57*9 = 513 high. Height always follows 16:9 here,
     * whatever mIs3dFullScreen holds, and the draw-view count is left unchanged.
     */
    public void setTextureSpan(int padding) {
        gl_padding_m = padding;

        DisplayMetrics Dm = new DisplayMetrics();
        livePlayView.getMyWindowManager().getDefaultDisplay().getMetrics(Dm);
        mScreenWidth = Dm.widthPixels;
        mScreenHeight = Dm.heightPixels;

        RelativeLayout.LayoutParams lp_right;
        RelativeLayout.LayoutParams lp_left;

        int Width = (mScreenWidth / 2) - padding;
        int Height = ((mScreenWidth / 2) - padding) / 16 * 9;
        if (Width == 0 || Height == 0) {
            lp_left = new RelativeLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            lp_right = new RelativeLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        } else {
            lp_left = new RelativeLayout.LayoutParams(Width, Height);
            lp_right = new RelativeLayout.LayoutParams(Width, Height);
        }
        lp_left.setMargins(gl_padding_l, 0, gl_padding_m / 2, 0);
        lp_left.addRule(RelativeLayout.CENTER_VERTICAL);
        lp_right.addRule(RelativeLayout.RIGHT_OF, mTextureViewLeftId);
        lp_right.addRule(RelativeLayout.CENTER_VERTICAL);
        if (gl_padding_m % 2 == 0) {
            lp_right.setMargins((gl_padding_m / 2) + gl_padding_m, 0, gl_padding_r, 0);
        } else {
            lp_right.setMargins((gl_padding_m / 2) + 1 + gl_padding_m, 0, gl_padding_r, 0);
        }

        livePlayView.callBack_setSplit(lp_left, lp_right);
    }

    public void onStart() {

        // onStop cleared the decode callback; decoded frames reach the view again from here.
        registerVideoDecodeStream();
        // Re-attaches the main surface, which may still exist from before the stop.
        if (mSurface_r != null) {
            RTVideoLive.Draw2Init(mSurface_r);
        }
        // Cleared before the timer starts so the first socket check and incoming events are
        // handled again.
        isStop = false;
        getHeartbeat();

        Log.d("test", "------onStart--------");

        getVideoState();
    }

    /**
     * Tears down playback and the command socket, then reconnects 1.5 s later on a one-shot Timer.
     * Re-entry is blocked while a retry is pending or while stopped, and the 300 ms sleep runs on
     * the calling thread.
     */
    public void onRetryPlayLive() {
        if (!mIsRetrying && !isStop) {

            // Phone recording is stopped here because the native stream it records is about to be
            // torn down; SD recording runs on the device and is left alone.
            if(mIsRecordOn && !mIsHaveSDCard && mIsRetryAndStopRec){
                RTVideoLive.stopRecMp4();
                videoCaptureRecord.stopRecMp4();
                cancelRecordTimeOut();
                mIsRecordOn = false;
                mIsPhoneRecordOn = false;
                SystemUtils.mediaRefresh(livePlayView.getMyContext(), recPath);
            }

            mIsRetrying = true;
            if (stopVideoLock.tryLock()) {
                try{
                    RTVideoLive.stop();
                    RTVideoLive.exit();
                }finally {
                    stopVideoLock.unlock();
                }
            }
            livePlayView.callBack_loading();
            isHaveGetVideoState = false;
            mIsHaveSyncTime = false;
            rtDeviceCmdUtils.disConnectSocket();
            Log.d("test", "A isStop=" + isStop + "   isHaveGetVideoState=" + isHaveGetVideoState + "   isFirstConnSocket=" + isFirstConnSocket);
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Shortens the socket-check interval after each retry: 4 becomes 3 and stays at 3
            // until display starts again.
            mCheckConnectTimeSpace--;
            if (mCheckConnectTimeSpace <= 3){
                mCheckConnectTimeSpace = 3;
            }

            Timer t1 = new Timer();
            t1.schedule(new TimerTask() {
                @Override
                public void run() {
                    mIsRetrying = false;
                    // Reconnects only if neither the socket check nor anything else reconnected
                    // during the 1.5 s wait.
                    if (!isStop && !RTDeviceCmd.checkConnectState() && livePlayView != null) {
                        rtDeviceCmdUtils.connectSocket(SharedPreferenceUtils.getIP(livePlayView.getMyContext()));
                    }
                }
            }, 1500);
        } else {
            Log.d("test", "----onRetry----");
        }
    }

    /**
     * Sets isStop first so events arriving during teardown are ignored, and unhooks decoded frames
     * from the view. Phone recording is stopped and the player stopped and exited without taking
     * stopVideoLock. Finally the device is told that a named stream ended.
     */
    public void onStop() {

        Log.d("test", "---onStop--");
        isStop = true;

        RTNativeCallBack.videoDecodeSteamCallBack = null;

        if(mIsRecordOn && !mIsHaveSDCard){
            RTVideoLive.stopRecMp4();
            videoCaptureRecord.stopRecMp4();
            cancelRecordTimeOut();
            mIsRecordOn = false;
            mIsPhoneRecordOn = false;
            SystemUtils.mediaRefresh(livePlayView.getMyContext(), recPath);
        }
        RTVideoLive.stop();

        Log.d("test", "-------start-----exit----");
        RTVideoLive.exit();

        isHaveGetVideoState = false;
        if (fileName != null && !fileName.equals("")) {
            if (rtDeviceCmdUtils != null) {
                rtDeviceCmdUtils.StreamVideoFinish(fileName, "j7Wl6WI");
            }
        }
    }

    /**
     * Sends the burst of device queries once per connection. It returns early when an SSID filter
     * exists and does not match, or when Wi-Fi is off; a mismatch also marks the state as fetched
     * and ends the loading view with failure. The sleeps between commands add up to 160 ms on the
     * calling thread, often the main thread.
     */
    public void getVideoState() {
        if (wifiManager != null) {
            if (MatchingWiFiName.length > 0) {
                String ssid = wifiManager.getConnectionInfo().getSSID();
                // getSSID returns the name wrapped in quotes, which are stripped before the
                // substring test.
                ssid = ssid.replace("\"", "");
                isMatchWifiName = false;
                for (int i = 0; i < MatchingWiFiName.length; i++) {
                    if (ssid.contains(MatchingWiFiName[i])) {
                        isMatchWifiName = true;
                        break;
                    }
                }
                if (!isMatchWifiName) {
                    isHaveGetVideoState = true;
                    livePlayView.callBack_loadEnd(false);
                    return;
                }
            }
            if (!wifiManager.isWifiEnabled()) {
                return;
            }
        }
        Log.d("test", "-------------ABC----------");
        Log.d("test", "isHaveGetVideoState=" + isHaveGetVideoState + "   rtDeviceCmdUtils != null=" + (rtDeviceCmdUtils != null) + "   " + RTDeviceCmd.checkConnectState());
        // Queries go out only when the command socket is connected; otherwise the next
        // "socket_connect_success" event calls this again.
        if (!isHaveGetVideoState) {
            if (rtDeviceCmdUtils != null && RTDeviceCmd.checkConnectState()) {
                livePlayView.callBack_loading();
                isHaveGetVideoState = true;
                isFirstConnSocket = false;
                //--------------------------get info-------------
                rtDeviceCmdUtils.GetVideoStatus();

                try {
                    Thread.sleep(20);
                    rtDeviceCmdUtils.GetVersionInfo();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(20);
                    rtDeviceCmdUtils.GetVideoChangeInfo();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(20);
                    rtDeviceCmdUtils.GetIspVideoParameter();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(25);
                    rtDeviceCmdUtils.GetVideoEisInfo();
                    Log.d("zsr", "getVideoState: 发送获取防抖");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(25);
                    rtDeviceCmdUtils.GetIsosensitive();
                    Log.d("zsr", "getVideoState: 发送获取ISO参数");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(25);
                    rtDeviceCmdUtils.GetColortemp();
                    Log.d("zsr", "getVideoState: 发送获取白平衡参数");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(25);
                    rtDeviceCmdUtils.GetImagetrans();
                    Log.d("zsr", "getVideoState: 发送获取图传参数");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Receives socket events as Bundles keyed by "socket_msg_type", on the main thread. Send
     * failures and all events while stopped are dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSocketEvent(Bundle bundle) {
        String type = bundle.getString("socket_msg_type");
        if (type == null)
            return;
        if (isStop || type.equals("socket_send_faile")) {
            return;
        }
        if (type.equals("socket_connect_faile")) {
            if (SharedPreferenceUtils.getCmdLineType(livePlayView.getMyContext()) != 0) {
                Toast.makeText(livePlayView.getMyContext(), R.string.connect_fail, Toast.LENGTH_SHORT).show();
            }
            // Marking time as synced prevents a clock push after a failed connect until a
            // reconnect path clears the flag.
            mIsHaveSyncTime = true;
        } else if (type.equals("socket_connect_success")) {
            // Only the first success per connection queries the device and re-attaches the main
            // surface.
            if (!isHaveGetVideoState) {
                Log.d("test", "------SOCKET_TYPE_CONET_SUCC--------");
                getVideoState();
                if (mSurface_r != null) {
                    RTVideoLive.Draw2Init(mSurface_r);
                }
            }
        } else if (type.equals("socket_msg_receive")) {
            String receInfo = bundle.getString("socket_msg_receive");
            Log.d("receInfo", "receInfo: " + receInfo);
            // Any required key missing from a reply throws JSONException, which drops the rest of
            // that message; fields already assigned keep their new values.
            try {
                JSONObject jsonObjectReceive = new JSONObject(receInfo);
                String cmd_type = jsonObjectReceive.getString("type");
                Log.d("receInfo", "cmd_type: " + cmd_type);
                // Status reply: six required integers are stored, optional ones are read only when
                // present, and then the stream is requested; the stream reply is
                // "streamvideo_res".
                if ("getvideostatus_res".equals(cmd_type)) {
                    resolution = jsonObjectReceive.getInt("resolution");
                    mirror = jsonObjectReceive.getInt("mirror");
                    flip = jsonObjectReceive.getInt("flip");
                    fps = jsonObjectReceive.getInt("fps");
                    width = jsonObjectReceive.getInt("width");
                    height = jsonObjectReceive.getInt("height");
                    if (jsonObjectReceive.has("protocol_name")){
                        protocol_name = jsonObjectReceive.getString("protocol_name");
                    }
                    if (jsonObjectReceive.has("batterynum")){
                        batterynum = jsonObjectReceive.getInt("batterynum");
                    }
                    if (jsonObjectReceive.has("interpolation_width")
                            && jsonObjectReceive.has("interpolation_height")){
                        interpolation_width = jsonObjectReceive.getInt("interpolation_width");
                        interpolation_height = jsonObjectReceive.getInt("interpolation_height");
                    }
                    Log.d("resolution", "resolution:222 " + resolution + ", mirror = " + mirror
                            + ", flip = " + flip + ", fps = " + fps + ", width = " + width
                            + ", height = " + height + ", protocol_name = " + protocol_name
                            + ", 差值interpolation_width = " + interpolation_width
                            + ", 差值interpolation_height = " + interpolation_height);
                    Log.d("test", "----getvideostatus_res-----");
                    rtDeviceCmdUtils.StreamVideoWithMaks("", 1, -1, "j7Wl6WI");
                    livePlayView.callBack_getResolution(resolution);
                    livePlayView.callBack_getFps(fps);
                    if (jsonObjectReceive.has("protocol_name")){
                        livePlayView.callBack_getProtocolName(protocol_name);
                    }
                    if (jsonObjectReceive.has("batterynum")){
                        livePlayView.callBack_getBatterynum(batterynum);
                    }
                    if (jsonObjectReceive.has("interpolation_width")
                            && jsonObjectReceive.has("interpolation_height")){
                        livePlayView.callBack_getInterpolationWidthHeight(interpolation_width, interpolation_height);
                    }
                } else if ("streamvideo_res".equals(cmd_type)) {
                    // Stream reply: "rtspname" names the stream. An optional "specialval" holding
                    // two numbers separated by '/' is sent back through StreamCheck, and a
                    // malformed value is only logged.
                    fileName = jsonObjectReceive.getString("rtspname");
                    if (jsonObjectReceive.has("specialval")) {
                        String specialval2Val = jsonObjectReceive.getString("specialval");
                        try {
                            double g_longitude_store = Double.parseDouble(specialval2Val.split("/")[0]);
                            double g_latitude_store = Double.parseDouble(specialval2Val.split("/")[1]);
                            rtDeviceCmdUtils.StreamCheck(g_longitude_store, g_latitude_store, Const.customerID);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    int useTCP = SharedPreferenceUtils.getSocketModel(livePlayView.getMyContext());
                    if (fileName.contains("media")) {
                        currentSocketLine = 1;
                        useTCP = 0;
                    } else if (fileName.contains("12")) {
                        currentSocketLine = 2;
                    } else {
                        currentSocketLine = 3;
                    }

                    // init comes before start; start gets the transport flag from preferences, the
                    // URL built from the stream name, and the bad-packet flag as 1 or 0.
                    RTVideoLive.init();
                    int filterBadPacket = 0;
                    if (mIsFilterBadPacket) {
                        filterBadPacket = 1;
                    }
                    RTVideoLive.start(useTCP, "rtsp://192.168.99.1/" + fileName, filterBadPacket,
                            0);
                } else if ("takepicture_res".equals(cmd_type)) {
                    int status = jsonObjectReceive.getInt("status");
                    // Only the first snapshot reply per action is forwarded, and only the one
                    // status value shown counts as success.
                    if (!isReceiveTakePicState) {
                        isReceiveTakePicState = true;
                        boolean result = false;
                        if (status == 0x10800) {
                            result = true;
                        }
                        livePlayView.callBack_setTakePicState(result);
                    }
                } else if ("setrecordstatus_res".equals(cmd_type)) {
                    int status = jsonObjectReceive.getInt("status");
                    Log.d("test", "setrecordstatus_res");
                    // Only the first record reply per action is forwarded; the one status value
                    // shown means failure and turns mIsRecordOn off, and every other value counts
                    // as success.
                    if (!isReceiveRecState) {
                        isReceiveRecState = true;
                        boolean result = true;
                        if (status == 0x10610) {
                            result = false;
                        }
                        if (!result) {
                            mIsRecordOn = false;
                        }
                        livePlayView.callBack_setRecordState(result, mIsRecordOn);
                    }
                } else if ("getvideochangeinfo".equals(cmd_type)) {
                    // Preview and record sizes are forwarded only when all four keys are present.
                    int preview_width = jsonObjectReceive.getInt("preview_width");
                    int preview_height = jsonObjectReceive.getInt("preview_height");
                    int record_width = jsonObjectReceive.getInt("record_width");
                    int record_height = jsonObjectReceive.getInt("record_height");
                    livePlayView.callBack_getVideoChangeInfo(preview_width, preview_height, record_width, record_height);
                } else if ("getispvideoparameter".equals(cmd_type)) {
                    int saturation = jsonObjectReceive.getInt("saturation");
                    int sharpness = jsonObjectReceive.getInt("sharpness");
                    int brightness = jsonObjectReceive.getInt("brightness");
                    int contrast = jsonObjectReceive.getInt("contrast");
                    livePlayView.callBack_getIspVideoParameter(saturation, sharpness, brightness, contrast);
                } else if ("getvideoeisinfo".equals(cmd_type)) {
                    int videoEis = jsonObjectReceive.getInt("video_eis");
                    Log.d("video_eis", "onSocketEvent: video_eis = " + videoEis);
                    livePlayView.callBack_getVideoEisInfo(videoEis);
                } else if ("getversioninfo".equals(cmd_type)) {
                    int firmware = jsonObjectReceive.getInt("firmware");
                    livePlayView.callBack_getVersionInfo(firmware);
                } else if("getisosensitive".equals(cmd_type)){
                    int value = jsonObjectReceive.getInt("isosensitive");
                    livePlayView.callBack_getIsosensitive(value);
                } else if("getcolortemp".equals(cmd_type)){
                    int value = jsonObjectReceive.getInt("colortemp");
                    livePlayView.callBack_getColortemp(value);
                } else if ("getimagetrans".equals(cmd_type)){
                    int imagetranswidth = jsonObjectReceive.getInt("imagetranswidth");
                    int imagetransheight = jsonObjectReceive.getInt("imagetransheight");
                    int imagetranskbps = jsonObjectReceive.getInt("imagetranskbps");
                    livePlayView.callBack_getImagetrans(imagetranswidth, imagetransheight, imagetranskbps);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives native-layer events as Bundles keyed by "jni_msg_type", on the main thread;
     * everything is ignored while stopped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJniEvent(Bundle bundle) {
        String type = bundle.getString("jni_msg_type");

        if (type == null)
            return;

        if (isStop) {
            return;
        } else if (type.equals("sdcard_state")) {
            boolean isHaveSD = bundle.getBoolean("isHaveSDCard");

            // The view is told only when the SD state actually changes.
            if (isHaveSD != mIsHaveSDCard) {
                mIsHaveSDCard = isHaveSD;
                livePlayView.callBack_sdCardStateChange(mIsHaveSDCard);
            }
            Log.d("test", "mIsHaveSDCard =" + mIsHaveSDCard);
        } else if (type.equals("rec_running")) {
            boolean isRecOn = bundle.getBoolean("isRecordOn");
            // Handled when no user toggle is pending or its result has not yet arrived; setting
            // the received flag here means a later "setrecordstatus_res" reply for the same action
            // is ignored, so whichever arrives first is reported.
            if (!isUserRecVideo || !isReceiveRecState) {
                isUserRecVideo = true;
                isReceiveRecState = true;

                if (isRecOn != mIsRecordOn) {
                    mIsRecordOn = isRecOn;
                    mIsSDRecordOn = mIsRecordOn;
                }
                Log.d("test", "[onJniEvent 900]   mIsRecordOn=" + mIsRecordOn);
                livePlayView.callBack_isSDCardRecord(mIsRecordOn);
            }
        } else if (type.equals("start_showlive")) {
            // Display has started: the retry interval returns to 4 and player options are applied.
            mCheckConnectTimeSpace = 4;
            if (currentSocketLine == 1) {
                RTVideoLive.setCacheFrameNum(3);
            } else {
                RTVideoLive.setCacheFrameNum(1);
            }
            // The stored cache count is applied last, so it is what holds after stream start; the
            // heartbeat may change it later when automatic cache sizing is on.
            RTVideoLive.setCacheFrameNum(mCacheFrame);
            RTVideoLive.setCallBackDecodeData(mIsCallBackVideoDecodeData ? 1 : 0
                    , mIsBlockVideoDecodeData ? 1 : 0);
            if (mIsFilterBadPacket) {
                RTVideoLive.setFilterBadPic(1, 1);
            } else {
                RTVideoLive.setFilterBadPic(0, 0);
            }
            livePlayView.callBack_loadEnd(true);

            // Pushes the phone clock once per connection.
            if (mIsSyncTime && !mIsHaveSyncTime) {
                mIsHaveSyncTime = true;
                SyncTime();
            }

            // Stores the SSID as getSSID returns it, with quotes, for later automatic reconnects.
            WifiUtils.setAutoConnectDroneSSID(wifiManager.getConnectionInfo().getSSID());
        } else if (type.equals("rtsp_open_faile")) {
            // An RTSP open failure also blocks the clock push on this connection.
            mIsHaveSyncTime = true;
            livePlayView.callBack_rtspDisConnect();
        } else if (type.equals("rtsp_disconnect")) {
            livePlayView.callBack_rtspDisConnect();
        } else if (type.equals("jni_msg_type_retry")) {
            livePlayView.callBack_rtspDisConnect();
        } else if (type.equals("jni_msg_type_snap")) {
            // Same first-event window as the record flags: a snap event counts only once until the
            // heartbeat clears isUserTakePic three ticks later.
            if (!isUserTakePic || !isReceiveTakePicState) {
                isUserTakePic = true;
                isReceiveTakePicState = true;
                Log.d("test", "-----isUserTakePic-----");
                livePlayView.callBack_setTakePicState(true);
            }
        } else if (type.equals("jni_msg_type_update")) {

        } else if (type.equals("jni_msg_type_capcity")) {
            int capcityState = bundle.getInt("capcity");
            // A value of 1 means the card is full; every other value clears the flag.
            if (capcityState == 1) {
                isTFCardFull = true;
                livePlayView.callBack_tfCardFull(true);
            } else {
                livePlayView.callBack_tfCardFull(false);
                isTFCardFull = false;
            }
        } else if (type.equals("jni_msg_type_sd_format")) {
            int format = bundle.getInt("format");
            if (format == 0) {
                Toast.makeText(livePlayView.getMyContext(), R.string.sd_card_type_error, Toast.LENGTH_SHORT).show();
            }
        } else if (type.equals("jni_msg_type_rvs")) {
            byte[] data = bundle.getByteArray("data");
            Log.d("CallBack_rvs", "onJniEvent: data = " + data);
            // RVS data is logged as hex and forwarded with the port from the same Bundle.
            if (data != null) {
                printfArray(data, data.length);
                int port = bundle.getInt("port");
                livePlayView.callBack_rvsData(data, port);
            }
        }
    }

    /**
     * Sends the phone's local date, time and zone offset to the device.
     */
    private void SyncTime() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar months start at 0, hence the +1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        Calendar cal = Calendar.getInstance(Locale.getDefault());
        String zoneString = new SimpleDateFormat("Z").format(cal.getTime());
        StringBuffer timeZoneDifference = new StringBuffer();
        timeZoneDifference.append("GMT");
        // Turns the "Z" offset into GMT form: "+0800" becomes "GMT+08:00" and "-0530" becomes
        // "GMT-05:30"; it assumes the five-character offset form.
        timeZoneDifference.append(zoneString.substring(0, 3))
                .append(":").append(zoneString.substring(3, 5));
        Log.w("test", "year=" + year + " month=" + month + " day=" + day + " hour=" + hour + " min=" + minute
                + " sec=" + second + " timezone=" + timeZoneDifference.toString());
        rtDeviceCmdUtils.SyncTime(year, month, day, hour, minute, second, timeZoneDifference.toString());
    }

    /**
     * Returns -1 for SD recording, whose result arrives later by event, or 1/0 for the phone
     * recording state.
     */
    public int videoRecord() {
        if (mIsHaveSDCard) {
            //录制到相机SD卡
            return videoRecordToSDCard();
        } else {
            return videoRecordToPhone();
        }
    }

    public int videoCaptureRecord() throws IOException {
        // Uses the width and height from the last status reply, 1280x720 before any reply.
        return videoCaptureRecord(width, height);
    }

    public int videoCaptureRecord(int width, int height) throws IOException {
        if (mIsHaveSDCard) {
            //录制到相机SD卡
            return videoRecordToSDCard();
        } else {
            // Throws IOException on a 32-bit CPU, from videoCaptureRecordToPhone.
            return videoCaptureRecordToPhone(width, height, fps);
        }
    }

    public int videoRecordToSDCardAndPhone() {
        // Toggles both recorders; if the card is full the SD part is refused, the phone part still
        // toggles, and the phone state is returned.
        videoRecordToSDCard();
        return videoRecordToPhone();
    }

    public int videoRecordToSDCard() {
        // A full card clears the record flag and reports it without sending any command.
        if (isTFCardFull) {
            mIsRecordOn = false;
            livePlayView.callBack_tfCardFull(true);
            return -1;
        }
        // Arms the flags so the first reply or JNI event reports the outcome, then sends 1 to
        // start or 0 to stop; the return value is always -1.
        mIsSDRecordOn = !mIsSDRecordOn;
        mIsRecordOn = mIsSDRecordOn;
        isUserRecVideo = true;
        isReceiveRecState = false;
        rtDeviceCmdUtils.SetRecordStatus(mIsRecordOn ? 1 : 0);
        return -1;
    }

    public int videoRecordToPhone() {

        // Toggles the phone recording; starting names the file from the current time in
        // yyyy-MM-dd-HH-mm-ss form.
        mIsPhoneRecordOn = !mIsPhoneRecordOn;

        mIsRecordOn = mIsPhoneRecordOn;

        if (mIsRecordOn) {

            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            String time = format.format(date);

            videoRecordToPhoneStart(Const.PHONE_RECORD_PATH, time);

        } else {
            videoRecordToPhoneStop();
        }

        return mIsPhoneRecordOn ? 1 : 0;
    }

    public int videoCaptureRecordToPhone(int width, int height, int fps) throws IOException {
        // Checked before any flag changes, so a thrown exception leaves recording state as it was.
        if(Hardward.is64bitCPU() == 0){
            throw new IOException("CPU Not support");
        }

        mIsPhoneRecordOn = !mIsPhoneRecordOn;
        mIsRecordOn = mIsPhoneRecordOn;
        if (mIsRecordOn) {
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            String time = format.format(date);
            videoCaptureRecordStart(Const.PHONE_RECORD_PATH, time, width, height, fps);
        } else {
            videoCaptureRecordStop();
        }
        return mIsPhoneRecordOn ? 1 : 0;
    }

    public void videoRecordToPhoneStart(String path, String fileName) {


        File Folder = new File(path);

        if (!Folder.exists()) {
            Folder.mkdirs();
        }

        // Joins folder and name; ".mp4" is appended unless the name already contains it anywhere.
        recPath = String.format("%s/%s", path, fileName);

        if (!recPath.contains(".mp4")) {
            recPath = recPath.concat(".mp4");
        }

        Log.d("test", recPath);

        // Overwrites the fps field itself, so after a 30 or 0 report getFps returns 20 until the
        // next status reply.
        if (fps == 30 || fps == 0) {
            Log.e("test", "fps = " + fps + " set to default 20");
            fps = 20;
        }

        RTVideoLive.startRecMp4(1, recPath, fps);

        // The stored length is in minutes: 5 becomes 5*60*1000 = 300000 ms before TimeRunnable
        // stops the recording.
        setRecordTimeOut(SharedPreferenceUtils.getRecordLength(livePlayView.getMyContext()) * 60 * 1000);
    }

    public void videoRecordToPhoneStop() {
        cancelRecordTimeOut();
        RTVideoLive.stopRecMp4();
        SystemUtils.mediaRefresh(livePlayView.getMyContext(), recPath);
    }

    public void videoCaptureRecordStart(String path, String fileName, int width, int height, int fps) {


        File Folder = new File(path);

        if (!Folder.exists()) {
            Folder.mkdirs();
        }

        recPath = String.format("%s/%s", path, fileName);

        if (!recPath.contains(".mp4")) {
            recPath = recPath.concat(".mp4");
        }

        Log.d("test", "videoCaptureRecordStart = " + recPath + ", fps = " + fps);

        // Only the local parameter changes here; the fps field keeps the reported value.
        if (fps == 30 || fps == 0) {
            Log.e("test", "fps = " + fps + " set to default 20");
            fps = 20;
        }

        videoCaptureRecord.startRecMp4(recPath, width, height, fps);
        setRecordTimeOut(SharedPreferenceUtils.getRecordLength(livePlayView.getMyContext()) * 60 * 1000);
    }

    public void videoCaptureRecordStop() {
        cancelRecordTimeOut();
        videoCaptureRecord.stopRecMp4();
        SystemUtils.mediaRefresh(livePlayView.getMyContext(), recPath);
    }

    /**
     * Posts on the inherited handler; because recordTimeRunnable is a single instance,
     * cancelRecordTimeOut removes exactly this pending stop.
     */
    public void setRecordTimeOut(int timeOut) {
        handler.postDelayed(recordTimeRunnable, timeOut);
    }

    public void cancelRecordTimeOut() {
        handler.removeCallbacks(recordTimeRunnable);
    }

    final RtLivePlayPresenter.TimeRunnable recordTimeRunnable = new RtLivePlayPresenter.TimeRunnable();

    /**
     * Runs when the record time limit expires; it stops the native and the capture MP4 recorders
     * and does not refresh the media store.
     */
    private class TimeRunnable implements Runnable {
        @Override
        public void run() {
            RTVideoLive.stopRecMp4();
            videoCaptureRecord.stopRecMp4();
            // Both flags are cleared so the next record call starts a new recording instead of
            // stopping one.
            mIsRecordOn = false;
            mIsPhoneRecordOn = false;
            livePlayView.callBack_recordTimeOutListener();
        }
    }

    /**
     * Dropped without sending when RVS receive is off.
     */
    public void sendUAVData(int type, int[] bytes) {
        if (mIsEnableRVSReceive) {
            UAVNative.RVSTSendUAVData(type, bytes);
        }
    }

    public int takePic() {
        // SD snapshots return -1 and report later by event; phone snapshots return 1 and keep the
        // captured size because the target is reset to -1.
        if (mIsHaveSDCard) {
            return takePicToSDCard();
        } else {
            takePicToPhoneWidth = -1;
            takePicToPhoneHeight = -1;
            return takePicToPhone() ? 1 : 0;
        }
    }

    public int takePic(int width, int height) {
        if (mIsHaveSDCard) {
            return takePicToSDCard();
        } else {
            // Phone snapshots are scaled to this size after capture.
            takePicToPhoneWidth = width;
            takePicToPhoneHeight = height;
            return takePicToPhone() ? 1 : 0;
        }
    }

    public int takePic(int width, int height, String path, String fileName) {
        if (mIsHaveSDCard) {
            return takePicToSDCard();
        } else {
            takePicToPhoneWidth = width;
            takePicToPhoneHeight = height;
            return takePicToPhone(path, fileName) ? 1 : 0;
        }
    }

    public int takePicToSDCard() {
        // A full card is reported and no command is sent; otherwise the flags are armed and the
        // capture count is sent; -1 is returned either way.
        if (isTFCardFull) {
            livePlayView.callBack_tfCardFull(true);
            return -1;
        }
        isUserTakePic = true;
        isReceiveTakePicState = false;

        rtDeviceCmdUtils.TakePicture(mContinuousCapture);
        return -1;
    }

    //---------------根据传过来的值判断对应的分辨率-----------------
    public int SetVideoChangeInfoType(int type) {
        // Types 0, 1 and 2 keep a 1280x720 preview and set the record size to 3840x2160, 2560x1440
        // or 1920x1080; other values send nothing, and -1 is always returned.
        if (type == 0) {
            rtDeviceCmdUtils.SetVideoChangeInfo(1280, 720, 3840, 2160);
        } else if (type == 1) {
            rtDeviceCmdUtils.SetVideoChangeInfo(1280, 720, 2560, 1440);
        } else if (type == 2) {
            rtDeviceCmdUtils.SetVideoChangeInfo(1280, 720, 1920, 1080);
        }
        return -1;
    }

    //---------------设置四个分辨率值-----------------
    public void SetVideoChangeInfoValue(int PreviewWidth, int PreviewHeight, int RecordWidth, int RecordHeight) {
        rtDeviceCmdUtils.SetVideoChangeInfo(PreviewWidth, PreviewHeight, RecordWidth, RecordHeight);
    }


    //---------------根据传过来的值判断对应的SetIspVideoParameter-----------------
    public int SetIspVideoParameterNumber(int num) {
        // Presets 0 to 2 send fixed values; any other number sends nothing, and -1 is always
        // returned.
        if (num == 0) {
            Log.d("Number", "SetIspVideoParameterNumber: 00000000000000000000");
            rtDeviceCmdUtils.SetIspVideoParameter(-256, 100, 100, 100);
        } else if (num == 1) {
            Log.d("Number", "SetIspVideoParameterNumber: 11111111111111111111111");
            rtDeviceCmdUtils.SetIspVideoParameter(50, 50, 50, 50);
        } else if (num == 2) {
            Log.d("Number", "SetIspVideoParameterNumber: 222222222222222222222222");
            rtDeviceCmdUtils.SetIspVideoParameter(10, 10, 10, 10);
        }
        Log.d("Number", "SetIspVideoParameterNumber: 3333333333333333333333333");
        return -1;
    }

    //---------------设置四个SetIspVideoParameter值-----------------
    public void SetIspVideoParameterValue(int saturation, int sharpness, int brightness, int contrast) {
        rtDeviceCmdUtils.SetIspVideoParameter(saturation, sharpness, brightness, contrast);
    }

    //---------------设置防抖对应的值-----------------
    public void SetVideoEisInfoValue(int value) {
        rtDeviceCmdUtils.SetVideoEisInfo(value);
    }

    public void SetImageEffectValue(int value) {
        rtDeviceCmdUtils.SetImageEffect(value);
    }



    public void SetIsosensitiveValue(int value){
        rtDeviceCmdUtils.SetIsosensitive(value);
    }

    public void SetColortempValue(int value){
        rtDeviceCmdUtils.SetColortemp(value);
    }

    //---------------设置图传对应的值-----------------
    public void SetImagetransValue(int width, int height, int kbps) {
        rtDeviceCmdUtils.SetImagetrans(width, height, kbps);
    }

    public boolean takePicToPhone() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String time = format.format(date);
        // The file name is the current time in yyyy-MM-dd-HH-mm-ss form under
        // Const.PHONE_SNAPSHOT_PATH.
        return takePicToPhone(Const.PHONE_SNAPSHOT_PATH, time);
    }

    public boolean takePicToPhone(String path, String fileName) {
        mIsSnapShoting = true;

        // Captures the main view at the size from the last status reply, then saves on a new
        // thread. The method returns true before the file is written, so the result says nothing
        // about whether saving worked.
        bmp = livePlayView.getTextureViewRight().getBitmap(this.width, this.height);

        new Thread(new Runnable() {
            @Override
            public void run() {
                File Folder = new File(path);
                if (!Folder.exists()) {
                    Folder.mkdirs();
                }

                String fname = fileName;

                if (!fname.contains(".jpg")) {
                    fname = fname.concat(".jpg");
                }

                File file = new File(Folder, fname);
                try {
                    // Scales to the requested size: a 1280x720 capture asked for 640x360 gets
                    // factors of 0.5 and 0.5.
                    if (takePicToPhoneWidth != -1 && takePicToPhoneHeight != -1) {
                        int width = bmp.getWidth();
                        int height = bmp.getHeight();
                        int newWidth = takePicToPhoneWidth;
                        int newHeight = takePicToPhoneHeight;
                        // 计算缩放比例
                        float scaleWidth = ((float) newWidth) / width;
                        float scaleHeight = ((float) newHeight) / height;
                        // 取得想要缩放的matrix参数
                        Matrix matrix = new Matrix();
                        matrix.postScale(scaleWidth, scaleHeight);
                        bmp = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
                    }


                    FileOutputStream stream = new FileOutputStream(file);
                    // JPEG at quality 100; any failure is only logged, and the snapshot flag is
                    // still cleared and the media store refreshed afterwards.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    stream.flush();
                    stream.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                mIsSnapShoting = false;
                SystemUtils.mediaRefresh(livePlayView.getMyContext(), file.getAbsolutePath());
            }
        }).start();
        return true;
    }

    /**
     * Ticks since a user snapshot, counted and reset by the heartbeat.
     */
    int takePicTicks = 0;

    public int rotationImage() {
        // Toggles both mirror and flip but sends only flip, and returns the new flip value.
        mirror = mirror == 1 ? 0 : 1;
        flip = flip == 1 ? 0 : 1;
        rtDeviceCmdUtils.setMirrorAndFlip(flip);
        return flip;
    }

    /**
     * Undoes the constructor and onStart setup: EventBus, static native callbacks, native drawing,
     * RVS connection and subscribe thread, surfaces and the heartbeat timer. The decode callback
     * is cleared in onStop, not here.
     */
    @Override
    public void dettach() {
        super.dettach();
        EventBus.getDefault().unregister(this);

        RTNativeCallBack.videoSteamCallBack = null;
        RTNativeCallBack.onAudioStream = null;
        // Restored so a new session treats its first connection as unqueried.
        isFirstConnSocket = true;

        RTVideoLive.DrawDestroy();

        if (mIsEnableRVSReceive) {
            UAVNative.RVSTDisConnect();
        }

        if (mIsEnableSubscribe) {
            UAVNative.RVSTDestoryRecvSubscribeDataThread();
        }
        mSurface_r = null;
        mSurface_l = null;

        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        if (mTimer != null) {
            mTimer.cancel();
        }

        if (bmp != null) {
            bmp = null;
        }
    }

    public boolean isHaveSDCard() {
        return mIsHaveSDCard;
    }


    public boolean isRecordOn() {
        return mIsRecordOn;
    }

    public boolean isOpenAudio() {
        return isOpenAudio;
    }

    public boolean setOpenAudioState() {
        // The new state is saved to preferences and returned.
        isOpenAudio = !isOpenAudio;
        SharedPreferenceUtils.setAudioOpenState(livePlayView.getMyContext(), isOpenAudio);
        return isOpenAudio;
    }

    public void setContinuousCapture(int num) {
        mContinuousCapture = num;
    }

    public void setMirror() {
        // Toggles only mirror and sends it with SetMIRROR.
        mirror = mirror == 1 ? 0 : 1;
        rtDeviceCmdUtils.SetMIRROR(mirror);
    }

    public int getMirror() {
        return mirror;
    }

    public int getFps() {
        return fps;
    }

    public boolean isSplitScreen() {
        return mIsSplitScreen;
    }

    public boolean isEnableRVSReceive() {
        return mIsEnableRVSReceive;
    }

    public void setEnableRVSReceive(boolean beEnable) {
        // Same value is a no-op; otherwise the choice is saved and the RVS connection opened with
        // subscription or closed.
        if (mIsEnableRVSReceive == beEnable) {
            return;
        }
        mIsEnableRVSReceive = beEnable;
        SharedPreferenceUtils.setRvsRecevieState(livePlayView.getMyContext(), beEnable);
        if (beEnable) {
            UAVNative.RVSTConnect(Const.rvs_ip, Const.rvs_port, 2, 0);
            UAVNative.RVSTSubscribe(1);
        } else {
            UAVNative.RVSTDisConnect();
        }
    }

    public boolean isEnableSubscribe() {
        return mIsEnableSubscribe;
    }

    public void setEnableSubscribe(boolean beEnable) {
        // Same value is a no-op; otherwise the choice is saved and the native subscribe thread
        // created or destroyed.
        if (mIsEnableSubscribe == beEnable) {
            return;
        }
        mIsEnableSubscribe = beEnable;
        SharedPreferenceUtils.setRvsEnableSubscribe(livePlayView.getMyContext(), beEnable);
        if (beEnable) {
            UAVNative.RVSTCreatSubscribeDataThread();
        } else {
            UAVNative.RVSTDestoryRecvSubscribeDataThread();
        }
    }

    /**
     * Cache frame count from preferences, applied at each "start_showlive".
     */
    int mCacheFrame;

    public boolean isBlockVideoDecodeData() {
        return mIsBlockVideoDecodeData;
    }

    public void setBlockVideoDecodeData(boolean mIsBlockVideoDecodeData) {
        this.mIsBlockVideoDecodeData = mIsBlockVideoDecodeData;
    }

    public boolean isCallBackVideoDecodeData() {
        return mIsCallBackVideoDecodeData;
    }

    public void setIsCallBackVideoDecodeData(boolean mIsCallBackVideoDecodeData) {
        this.mIsCallBackVideoDecodeData = mIsCallBackVideoDecodeData;
    }

    /**
     * Read from preferences in the constructor; sent as 1/0 to start and to setFilterBadPic.
     */
    private boolean mIsFilterBadPacket;

    public int getScreenWidth() {
        return mScreenWidth;
    }

    public int getScreenHeight() {
        return mScreenHeight;
    }

    /**
     * Set by the three layout methods; 0 until one of them runs.
     */
    int mScreenWidth;
    int mScreenHeight;

    public boolean is3dFullScreen() {
        return mIs3dFullScreen;
    }

    public void setIs3dFullScreen(boolean mIs3dFullScreen) {
        this.mIs3dFullScreen = mIs3dFullScreen;
    }

    public boolean isRetryAndStopRec() {
        return mIsRetryAndStopRec;
    }

    public void setIsRetryAndStopRec(boolean mIsRetryAndStopRec) {
        this.mIsRetryAndStopRec = mIsRetryAndStopRec;
    }

    public boolean isTFCardFull() {
        return isTFCardFull;
    }

    public void setTFCardFull(boolean TFCardFull) {
        isTFCardFull = TFCardFull;
    }

    /**
     * Sends the channel and always returns 0.
     */
    public int switchWifiChn(int chn){
        rtDeviceCmdUtils.SetChannel(chn);
        return  0;
    }

    public void disableAutoConnectDroneWifi() {
        WifiUtils.disableAutoConnectDroneWifi();
    }

    public  void enableAutoConnectDroneWifi(){
        WifiUtils.enableAutoConnectDroneWifi();
    }

    public void cutVideoChn(){
        RTDeviceCmd.CutVideoChn();
    }

    public void setVideoCaptureRecordScale(float scale){
        // The capture recorder settings are skipped when it is null.
        if(videoCaptureRecord != null){
            videoCaptureRecord.setScale(scale);
        }
    }

    public void setVideoCaptureRecordOffsetX(float offectX){
        if(videoCaptureRecord != null){
            videoCaptureRecord.setOffectX(offectX);
        }
    }

    public void setVideoCaptureRecordOffsetY(float offectY){
        if(videoCaptureRecord != null){
            videoCaptureRecord.setOffectY(offectY);
        }
    }

    /**
     * 从第一个字节开始 ，以十六进制形式打印bytes
     *
     * @param bytes
     * @param len
     */
    public void printfArray(byte[] bytes, int len) {
        String ret = "";
        // Stops at the shorter of the array length and len; masking with 0xFF keeps negative bytes
        // to two digits, so -1 prints as "FF" and 5 as "05".
        for (int i = 0; i < bytes.length && i < len; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }

            ret += " " + hex;
        }
        Log.d("CallBack_rvs", "printfArray = " + ret.toUpperCase());
    }

    /**
     * Empty override of the base class timeout hook.
     */
    @Override
    public void onTimeOut() {

    }
}
