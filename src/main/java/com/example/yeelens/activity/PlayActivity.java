/*
 * Shows a live video stream from a connected device and turns taps into device commands. onCreate
 * connects, builds the views and registers for EventBus events. onResume starts playback into the
 * video layout, and onStop stops playback and any recording. EventBus events arrive on the main
 * thread and report playback start, stream rate, nearby devices and finished screenshots. Button
 * taps step four numeric control fields within minNum..maxNum, a window around 128 that
 * changeControlScale narrows or widens. ControlRun is started and stopped from the control-panel
 * button and stopped again in onDestroy.
 */
package com.example.yeelens.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.yeelens.R;
import com.example.valtalia.bean.ControlBean;
import com.example.valtalia.bean.PlaneControlBean;
import com.example.valtalia.control.ControlRun;
import com.example.valtalia.control.onControlBeanLinster;
import com.example.valtalia.event.MyEvent;
import com.example.valtalia.network.BufferOut;
import com.example.valtalia.network.DeviceUtils;
import com.example.valtalia.network.ImageDrawerManager;
import com.example.valtalia.network.OpenGLDrawer;

import de.greenrobot.event.EventBus;

/**
 * 视频播放页面
 */
public class PlayActivity extends Activity implements View.OnClickListener {

    public static final String TAG = "PlayActivity";

    /**
     * Created in onCreate on the main thread, so the flag-reset runnables posted by startRoll and
     * startBalance run on the UI thread.
     */
    private Handler handler;
    /**
     * 是否已连接设备
     */
    private boolean isConnectDevice = false;
    /**
     * 是否正在播放
     */
    private boolean isPlaying = true;
    /**
     * 是否正在保存视频
     */
    private boolean isSaveVideo = false;
    /**
     * Its text shows the recording state and is reset in onStop.
     */
    private Button save_video;

    private LinearLayout linearLayout;
    public RelativeLayout layout_preview;

    private EditText lrEdt;
    private EditText tbEdt;
    private EditText accEdt;
    private EditText rotateEdt;
    /**
     * Not running after onCreate; only the show_control button starts it.
     */
    private ControlRun controlRun;
    /**
     * Holds the orientation bytes written by changeControlScale and the flag bytes set by
     * startRoll and startBalance.
     */
    private PlaneControlBean mControlBean;
    private Button scaleBtn;
    /**
     * One of 30, 60 or 100. Starting at 100 means the first scale tap moves to 30%.
     */
    private int controlPercen = 100;

    private int controlRange = 128;  //控制范围，以128为中点
    /**
     * Also the value readNum returns for an empty field. Together with maxNum it starts as the
     * full 0..255 window.
     */
    private int minNum = 0;
    private int maxNum = 255;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        //连接设备
        DeviceUtils.connectDevice("admin", "admin", "0", false, "");
        initView();
        // Events are delivered to onEventMainThread until onDestroy unregisters.
        EventBus.getDefault().register(this);
        setScreenOn();
        handler = new Handler();
    }

    /**
     * 开始播放
     */
    public void startPlay() {
        // Runs on every resume, matching the stopPlay call in onStop.
        DeviceUtils.startPlay(linearLayout, this);
        OpenGLDrawer mOpenGLDrawer = ImageDrawerManager.Instant().m_ImageDrawer[0];
    }

    /**
     * 初始化视频界面
     */
    public void initView() {
        linearLayout = (LinearLayout) findViewById(R.id.layOutVideo);


        ((Button) findViewById(R.id.screen_shot)).setOnClickListener(this);

        layout_preview = (RelativeLayout) findViewById(R.id.layout_preview);
        save_video = (Button) findViewById(R.id.save_video);
        save_video.setOnClickListener(this);

        mControlBean = new PlaneControlBean();
        // Each call builds a new 8-byte buffer with every byte set to 11. It does not read
        // mControlBean.
        final ControlBean controlBean = new ControlBean() {
            @Override
            public BufferOut getSendByte() {
                // 发送8个固定字节
                BufferOut bufferOut = new BufferOut(8);
                for (int i = 0; i < 8; i++) {
                    bufferOut.SetbyteToByteBuffer((byte) 11);
                }
                return bufferOut;
            }
        };
        controlRun = new ControlRun(new onControlBeanLinster() {
            @Override
            public ControlBean getBean() {
                // Logging calls getSendByte once more, so every request builds one extra buffer.
                Log.d("control_bean", controlBean.getSendByte().toString());
                return controlBean;
            }
        });
        // Sets the duration without starting the sender.
        controlRun.setDurationTime(1000);


        scaleBtn = (Button) findViewById(R.id.btn_scale);
        scaleBtn.setOnClickListener(this);

        findViewById(R.id.btn_balance).setOnClickListener(this);
        findViewById(R.id.btn_roll).setOnClickListener(this);

        lrEdt = (EditText) findViewById(R.id.direction_lr);
        tbEdt = (EditText) findViewById(R.id.direction_fb);
        accEdt = (EditText) findViewById(R.id.accelerator);
        rotateEdt = (EditText) findViewById(R.id.rotate_lr);

        findViewById(R.id.show_control).setOnClickListener(this);
        findViewById(R.id.btn_clean_power).setOnClickListener(this);

        findViewById(R.id.lr_add).setOnClickListener(this);
        findViewById(R.id.power_add).setOnClickListener(this);
        findViewById(R.id.rotate_add).setOnClickListener(this);
        findViewById(R.id.tb_add).setOnClickListener(this);

        findViewById(R.id.lr_subtract).setOnClickListener(this);
        findViewById(R.id.tb_subtract).setOnClickListener(this);
        findViewById(R.id.powr_subtract).setOnClickListener(this);
        findViewById(R.id.rotate_subtract).setOnClickListener(this);

        findViewById(R.id.rev).setOnClickListener(this);
        findViewById(R.id.device_info).setOnClickListener(this);

        findViewById(R.id.btn_3d).setOnClickListener(this);
    }

    /**
     * 设置屏幕常亮
     */
    private void setScreenOn() {
        // Passing the flag as both value and mask sets only the keep-screen-on bit and leaves the
        // other window flags as they are.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        // Playback restarts on every return to the foreground.
        startPlay();
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playback and recording are stopped in onStop, and onResume restarts playback each time
        // the activity comes back to the foreground. Recording is not restarted: isSaveVideo and
        // the button go back to "not recording", so the next tap starts a new recording.
        loading();
        //停止播放
        if (isPlaying)
            DeviceUtils.stopPlay();
        //停止保存视频
        if (isSaveVideo) {
            DeviceUtils.stopSaveMp4Video();
            isSaveVideo = false;
            save_video.setText("保存录像");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Control packets end with the screen.
        if (controlRun.isSendControl())
            controlRun.stop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus的回调方法
     *
     * @param event 对象，包含String类型及Bundle类型的参数信息
     */
    public void onEventMainThread(MyEvent event) {
        //检测到设备后进行连接
        if (event.get_string().equals("com.auvilink.nearby.device")) {
            Bundle nearByBundle = event.get_bundle();
            //设备ID
            String nearbyId = nearByBundle.getString("deviceId");
            //设备的IP地址
            String nearbyIp = nearByBundle.getString("deviceIp");
            //未连接
            if (!isConnectDevice) {
                //连接设备
                DeviceUtils.connectDevice("admin", "admin", "0", false, "");
                // Blocks later nearby-device events from connecting again. Nothing shown here
                // clears it.
                isConnectDevice = true;
            }
        }
        //视频流量
        if (event.get_string().equals("com.auvilink.flow.rate")) {
            Bundle bundle = event.get_bundle();
            //传输速度
            int flowRate = bundle.getInt("flowRate");
            // The rate is only logged.
            Log.d("onEvent", "bundle.getInt(\"flowRate\")" + flowRate + "KB/S");
        }
        //播放开始
        if (event.get_string().equals("com.auvilink.playing")) {
            //设置正在播放为true
            isPlaying = true;
            // Playback has started. loadEnd is the hook paired with loading in onStop.
            loadEnd();
        }
        //截屏成功
        if (event.get_string().equals("com.auvilink.short.success")) {
            Log.d("onEvent", "截屏成功");
            // The device reports a saved screenshot. snapSucc is the hook for it.
            snapSucc();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.screen_shot) {//获取截屏
            // Screenshots are only taken while isPlaying is true.
            if (isPlaying) {
                //存储截图，参数为文件名前缀和时间
                DeviceUtils.saveImg("ValtaliaPlaneSdk",
                        DateFormat.format("yyyy-MM-dd-HH-mm-ss", System.currentTimeMillis()).toString());
            }
        } else if (id == R.id.save_video) {//视频存储
            // Only toggles while playing. Otherwise the tap does nothing and the button text stays
            // unchanged.
            if (isPlaying) {
                //正在保存视频
                if (isSaveVideo) {
                    //停止当前视频保存
                    DeviceUtils.stopSaveMp4Video();
                    save_video.setText("保存录像");
                } else {
                    //开始保存视频，参数为文件名前缀和时间
                    DeviceUtils.startSaveMp4Video("ValtaliaPlaneSdk",
                            DateFormat.format("yyyy-MM-dd-HH-mm-ss", System.currentTimeMillis()).toString());
                    save_video.setText("正在录像");
                }
                // Flipped after the branch, so the branch above acts on the state from before the
                // tap.
                isSaveVideo = !isSaveVideo;
            }
        } else if (id == R.id.btn_scale) {//控制比例
            changeControlScale();
        } else if (id == R.id.rev) {
            // Alternates 0 and 1 and sends the new value on every tap.
            mRevState = mRevState == 0 ? (byte) 1 : 0;
            DeviceUtils.sendRev(mRevState);
        } else if (id == R.id.btn_roll) {
            startRoll();
        } else if (id == R.id.btn_balance) {//平衡
            startBalance();
        } else if (id == R.id.show_control) {//显示控制面板
            // The sender state decides the toggle, not the panel visibility, so the panel and
            // ControlRun switch together.
            if (controlRun.isSendControl()) {
                findViewById(R.id.control_view).setVisibility(View.GONE);
                controlRun.stop();
            } else {
                findViewById(R.id.control_view).setVisibility(View.VISIBLE);
                controlRun.start();
            }
        } else if (id == R.id.btn_clean_power) {//油门归零
            // Writes 0 directly without clamping to minNum. After narrowing to 30% the field can
            // hold 0 while minNum is 90.
            accEdt.setText("0");
        } else if (id == R.id.power_add) {
            // An empty or unreadable field counts as minNum (see readNum).
            // The result is clamped to the current minNum..maxNum set by changeControlScale.
            int power_add = Math.min(readNum(accEdt) + 1, maxNum);
            accEdt.setText("" + power_add);
        } else if (id == R.id.powr_subtract) {
            // Example at 30% (window 90..166): an empty field reads as 90, minus 1 gives 89, and
            // the max with 90 gives 90.
            int powr_subtract = Math.max(readNum(accEdt) - 1, minNum);
            accEdt.setText("" + powr_subtract);
        } else if (id == R.id.rotate_add) {
            int rotate_add = Math.min(readNum(rotateEdt) + 1, maxNum);
            rotateEdt.setText("" + rotate_add);
        } else if (id == R.id.rotate_subtract) {
            int rotate_subtract = Math.max(readNum(rotateEdt) - 1, minNum);
            rotateEdt.setText("" + rotate_subtract);
        } else if (id == R.id.tb_add) {
            // Same step-and-clamp pattern as the throttle buttons, applied to the forward/back
            // field.
            int tb_add = Math.min(readNum(tbEdt) + 1, maxNum);
            tbEdt.setText("" + tb_add);
        } else if (id == R.id.tb_subtract) {
            int tb_subtract = Math.max(readNum(tbEdt) - 1, minNum);
            tbEdt.setText("" + tb_subtract);
        } else if (id == R.id.lr_add) {
            int lr_add = Math.min(readNum(lrEdt) + 1, maxNum);
            lrEdt.setText("" + lr_add);
        } else if (id == R.id.lr_subtract) {
            int lr_subtract = Math.max(readNum(lrEdt) - 1, minNum);
            lrEdt.setText("" + lr_subtract);
        } else if (id == R.id.btn_3d) {
            // Defaults to false, so the first tap sends true.
            is3Dmode = !is3Dmode;
            DeviceUtils.set3Dmode(is3Dmode);
        }
    }

    /**
     * Cycles the scale 100 → 30 → 60 → 100 and recomputes the window as 128 ± a share of
     * controlRange. Only the left/right and forward/back fields are clamped into it. Throttle and
     * rotate keep their text until their next +/- tap.
     */
    private void changeControlScale() {
        //调节速度在30%、60%、100%之间循环
        if (controlPercen == 30)
            controlPercen += 30;
        else if (controlPercen == 60)
            controlPercen += 40;
        else if (controlPercen == 100)
            controlPercen = 30;
        scaleBtn.setText("调节速度" + controlPercen + "%");
        // Truncates toward zero. At 30%, 0.3 × 128 = 38.4 gives 38 and a window of 90..166. At
        // 60%, 76.8 gives 76 and a window of 52..204. At 100% the window is 0..256.
        int num = (int) ((double) controlPercen / 100 * controlRange);
        int lr = readNum(lrEdt);
        int fb = readNum(tbEdt);
        minNum = 128 - num;
        maxNum = 128 + num;
        // Values at or beyond an edge snap to that edge. With lr=200 at 30%, lr becomes 166.
        if (lr <= minNum)
            lr = minNum;
        else if (lr >= maxNum)
            lr = maxNum;
        if (fb <= minNum)
            fb = minNum;
        else if (fb >= maxNum)
            fb = maxNum;
        lrEdt.setText("" + lr);
        tbEdt.setText("" + fb);
        // The byte cast wraps values above 127. For example, 166 is stored as -90, the same bit
        // pattern.
        mControlBean.setDateOrient((byte) lr, (byte) fb);
    }

    /**
     * The number in a control field; an empty or unreadable field counts as the lowest value of
     * the range, minNum.
     */
    private int readNum(EditText edt) {
        try {
            return Integer.parseInt(edt.getText().toString());
        } catch (NumberFormatException e) {
            return minNum;
        }
    }

    public void startRoll() {
        // Flag 8 is held for 300 ms and then cleared. A second tap inside that time is still
        // cleared by the first tap's runnable.
        mControlBean.setFlag((byte) 8);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mControlBean.setFlag((byte) 0);
            }
        }, 300);
    }

    public void startBalance() {
        // (byte) -128 is the 0x80 bit pattern. It is held for 300 ms like the roll flag, and both
        // buttons share the same flag field.
        mControlBean.setFlag((byte) -128);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mControlBean.setFlag((byte) 0);
            }
        }, 300);
    }

    /**
     * Toggled by btn_3d, and each new value is sent to the device.
     */
    public boolean is3Dmode;

    /**
     * Last reverse state sent. Starts at 0, so the first tap sends 1.
     */
    public byte mRevState = 0;

    /**
     * Called from onEventMainThread when playback starts. Empty here.
     */
    public void loadEnd() {

    }

    /**
     * Called at the start of onStop before playback is stopped. Empty here.
     */
    public void loading() {

    }

    /**
     * Called from onEventMainThread after a screenshot succeeds. Empty here.
     */
    public void snapSucc() {

    }

    /**
     * Time of the last back press that showed the hint. It starts at 0, so the first press always
     * shows it.
     */
    private long exitTime;
    private static final long TIME_DIFF = 2000;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 ignores auto-repeats from a held back key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            //捕获back事件进行处理
            if (System.currentTimeMillis() - exitTime > TIME_DIFF) {
                Toast.makeText(this, "再次点击退出播放", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                // Second press within 2000 ms of the hint falls through to the default back
                // handling.
                return super.onKeyDown(keyCode, event);
            }
            // Consumes the first press so the activity stays open.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
