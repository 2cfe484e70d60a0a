/*
 * Drives the on-screen flight controls. It binds click handlers to the control layer's buttons and
 * runs two touch joysticks (throttle and direction), three trim gauges and an optional
 * tilt-steering mode. Each change goes to a single ControlListener as normalized stick values or
 * 0/1 mode flags. Stick positions come from touches or from gravity and magnetic sensor readings
 * and map to -1..1 on each axis, with y positive upward. Panel sizes exist only after layout, so
 * the touch listeners, trim cursors and sensor listener are built in a posted runnable. The flip,
 * one-key-return and altitude-hold flags are shared by the click handler, the touch listener and
 * the sensor listener.
 */
package com.belveza.yeeplane.activity.fpvHT.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.drasatix.Const;
import com.belveza.yeeplane.R;
import com.belveza.yeeplane.utils.CommandListener;
import com.belveza.yeeplane.utils.RecognizerUtil;
import com.belveza.yeeplane.utils.SaveData;
import com.belveza.yeeplane.utils.SoundPlayUtils;
import com.belveza.yeeplane.view.DrawPathView;

import java.io.File;

/**
 * Registered as the click listener of every button it looks up; onClick dispatches on the clicked
 * view's id.
 */
public class ControlUIManager implements View.OnClickListener {

    /**
     * Sample ids returned by soundPool.load in the constructor and passed back to soundPool.play
     * in onClick.
     */
    private int shootSoundId;
    private int recordSoundId;
    private int dingSoundId;
    private int trimSoundId;
    private int middleSoundId;

    /**
     * Added to the signed trim before it reaches the listener, so the range -23..23 becomes 1..47
     * and a centered trim of 0 is sent as 24.
     */
    private static final int TRIM_OFFSET = 24;
    /**
     * The trim plus and minus handlers stop counting at these bounds, so each trim stays within
     * -23..23.
     */
    private static final int TRIM_MAX = 23;

    private static final int TRIM_MIN = -23;

    // 油门
    private static final int THROTTLE_PANEL  = 0;
    // 方向
    private static final int DIRECTION_PANEL = 1;

    /**
     * Fraction of the panel radius used as the throttle stick's horizontal dead zone; with a
     * radius of 90 px the zone is 22 px either side of center.
     */
    private static final float YAW_VALID_THRESHOLD = 0.25f;

    /**
     * Fraction of full deflection that the direction stick or the tilt must exceed on either axis
     * to trigger an armed flip.
     */
    private static final float FLIP_THRESHOLD = 0.5f;// 甩头判断的临界

    /**
     * Indexed by the speed level, so the array length of three makes the speed cycle through 0, 1
     * and 2.
     */
    private static final int[] SPEED_DRAWABLE_IDS = {
            R.mipmap.btn_three,
            R.mipmap.btn_six,
            R.mipmap.btn_ten,
    };
    /**
     * How long, in milliseconds, a flip stays armed; it is used as both the timer's length and its
     * tick interval, and onTick is empty, so only onFinish matters.
     */
    private static final int FLIP_TIMEOUT = 5 * 1000;// 5秒飞翻滚的超时时间
    private View controlLayer;
    private ImageView controlPanelCtrl;
    private View controlPanel;
    /**
     * Mirrors the control panel's visibility so the panel toggle knows which way to switch.
     */
    private boolean controlPanelVisible;
    private View joyStickPanel;
    private View buttonsPanel;
    /**
     * Becomes true once the posted layout-dependent setup has run, which keeps that setup from
     * running twice; the voice switch handler also writes it.
     */
    private boolean initialized = false;
    private TrimUIManager yawTrimUIManager,rollTrimUIManager,pitchTrimUIManager;
    private View vrModeButtonsPanel;
    private View vrModeVideoTime;

    /**
     * Public and static so other classes can reach the path view; each new manager overwrites it
     * with the view from its own layout.
     */
    public static DrawPathView faruiTrackView;//轨迹飞行

    private ImageView trajectoryFlight;
    private ImageView voiceSwitch;
    private ImageView gyroscopeCtrl;
    private ImageView speedCtrl;
    private ImageView lightCtrl;
    private ImageView headlessCtrl;//无头模式
    private ImageView revCtrl;
    private ImageView vrModeCtrl;
    private ImageView vrModeCtrlLeft;
    private ImageView vrModeCtrlRight;
    private ImageView handRecognizeCtrl;
    private ImageView oneKeyReturnBtn;//一键返航按钮
    private ImageView altHoldCtrl;
    private View altHoldButtons;
    private ImageView settingBtn;
    private View settingButtonsTwo;
    private View settingButtonsThree;
    private View settingButtonsLeft;
    private View settingButtonsRight;
    private ImageView flipBtn;
    private PopupWindow waiting;
    private CountDownTimer flipCountDownTimer;

    private TextView faruiRecognizeText;

    private ControlUIManager.ControlListener listener;

    private View throttlePanel;
    private View throttleHandle;
    private View directionPanel;
    private View directionHandle;

    private boolean gyroscopeEnabled;

    private boolean handRecognizeEnabled;

    /**
     * Index into SPEED_DRAWABLE_IDS, always 0..2.
     */
    private int speed;

    /**
     * 1 means the throttle handle rests at the panel's center; 0 means it rests at the bottom and
     * keeps its height on release.
     */
    private int altHoldMode;

    /**
     * Signed trim steps in -23..23; the listener receives them shifted by TRIM_OFFSET.
     */
    private int yawTrim;
    private int rollTrim;
    private int pitchTrim;

    private SensorManager sensorManager;
    private Sensor gravitySensor;
    private Sensor magneticSensor;
    /**
     * Tilt steering needs both sensors; when either is missing the sensor listener is never
     * created and the tilt toggle only shows a message.
     */
    private boolean hasOrientationSensor;
    private ControlUIManager.OrientationSensorListener orientationSensorListener;

    /**
     * Toggled between 0 and 1 by subtracting from 1, which only works because it starts at 1.
     */
    private int lightON;
    private int headlessEnable;//无头模式开启
    /**
     * 0 or 1; a direction-stick touch, any sensor event while tilt steering is on, and takeoff,
     * land or stop each clear it through cancelOneKeyReturn.
     */
    private int oneKeyReturn;//一键返航
    private boolean cameraReversed;

    private Context context;

    /**
     * Armed by the flip button; the next strong direction-stick or tilt movement consumes it and
     * sends onFlip, and otherwise the countdown clears it after FLIP_TIMEOUT.
     */
    private boolean waitingForFlip = false;

    /**
     * Set to null in onDestroy, so sound playback in onClick must not run after that.
     */
    private SoundPool soundPool;
    private int dingStreamId;
    private int shootStreamId;
    private int recordStreamId;
    private int middleStreamId;
    private int trimStreamId;

    private RecognizerUtil recognizerUtil;


    /**
     * Static copy of the trajectory-flight selection; it is cleared in the constructor and
     * whenever tilt steering is switched off.
     */
    public static boolean isPath = false;


    /**
     * Expects an Activity whose layout already holds the control layer and both stick panels. It
     * looks up the views, sets the starting states, loads the sounds and wires the speech
     * recognizer, and it defers all size-dependent setup to a posted runnable.
     */
    public ControlUIManager(Context context) {
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Tilt steering combines both readings, so one sensor alone counts as no sensor.
        hasOrientationSensor = (gravitySensor != null) && (magneticSensor != null);

        // The context is cast to Activity, so passing any other Context throws a
        // ClassCastException.
        Activity activity = (Activity) context;
        controlLayer = activity.findViewById(R.id.control_layer);

        controlPanelCtrl = controlLayer.findViewById(R.id.control_panel_ctrl);// 控制开关
        controlPanelCtrl.setOnClickListener(this);
        controlPanel = controlLayer.findViewById(R.id.control_panel);// 控制板
        controlPanel.setVisibility(View.INVISIBLE);
        controlPanelVisible = false;

        joyStickPanel = controlLayer.findViewById(R.id.joystick_panel);
        buttonsPanel = controlLayer.findViewById(R.id.button_panel);
        vrModeButtonsPanel = controlLayer.findViewById(R.id.vr_mode_button_panel);
        vrModeButtonsPanel.setVisibility(View.INVISIBLE);
        vrModeVideoTime = controlLayer.findViewById(R.id.vr_mode_video_time);
        vrModeVideoTime.setVisibility(View.INVISIBLE);

        faruiTrackView = (DrawPathView) controlLayer.findViewById(R.id.farui_trackView);//轨迹飞行视图
        trajectoryFlight = controlLayer.findViewById(R.id.trajectory_flight);//轨迹飞行
        trajectoryFlight.setOnClickListener(this);
        voiceSwitch = controlLayer.findViewById(R.id.voice_switch);//语音开关
        voiceSwitch.setOnClickListener(this);
        faruiRecognizeText = (TextView) activity.findViewById(R.id.farui_recognizeText);//语音识别显示文字

        gyroscopeCtrl = controlLayer.findViewById(R.id.gyroscope_ctrl);// 体感控制
        gyroscopeCtrl.setOnClickListener(this);
        gyroscopeEnabled = false;

        speedCtrl = controlLayer.findViewById(R.id.speed_ctrl);//飞行速度
        speedCtrl.setOnClickListener(this);
        speed = 0;

        lightCtrl = controlLayer.findViewById(R.id.light_ctrl);//灯光开关
        lightCtrl.setOnClickListener(this);
        lightON = 1;

        headlessCtrl = controlLayer.findViewById(R.id.headless_ctrl);//无头模式
        headlessCtrl.setOnClickListener(this);
        headlessEnable = 0;

        revCtrl = controlLayer.findViewById(R.id.rev_camera);
        revCtrl.setOnClickListener(this);
        // Starts from the setting stored in GlobalSettings, so the reverse toggle continues from
        // the last saved choice.
        cameraReversed = GlobalSettings.isCameraReversed();

        vrModeCtrl = controlLayer.findViewById(R.id.vr_mode_ctrl);// 分屏模式
        vrModeCtrl.setOnClickListener(this);
        vrModeCtrlLeft = controlLayer.findViewById(R.id.vr_mode_ctrl_left);
        vrModeCtrlLeft.setOnClickListener(this);
        vrModeCtrlRight = controlLayer.findViewById(R.id.vr_mode_ctrl_right);
        vrModeCtrlRight.setOnClickListener(this);

        handRecognizeCtrl = controlLayer.findViewById(R.id.hand_recognize);// 手势识别
        handRecognizeCtrl.setOnClickListener(this);
        handRecognizeEnabled = false;

        oneKeyReturnBtn = controlLayer.findViewById(R.id.one_key_return);//一键返航按钮
        oneKeyReturnBtn.setOnClickListener(this);
        oneKeyReturn = 0;

        altHoldCtrl = controlLayer.findViewById(R.id.althold_ctrl);
        altHoldCtrl.setOnClickListener(this);

        // When SaveData.getSupportHeight() returns true the throttle starts in centered
        // (altitude-hold) mode; otherwise it rests at the bottom.
        if (SaveData.getSupportHeight()){
            altHoldMode = 1;
        } else {
            altHoldMode = 0;
        }

        altHoldButtons = controlLayer.findViewById(R.id.althold_mode_buttons);//定高按钮布局
        altHoldButtons.setVisibility(View.INVISIBLE);

        settingBtn = controlLayer.findViewById(R.id.settings);
        settingBtn.setOnClickListener(this);
        settingButtonsTwo = controlLayer.findViewById(R.id.setting_Buttons_two);
        settingButtonsTwo.setVisibility(View.INVISIBLE);
        settingButtonsThree = controlLayer.findViewById(R.id.setting_Buttons_three);
        settingButtonsThree.setVisibility(View.INVISIBLE);//第三层摇杆微调布局

        controlLayer.findViewById(R.id.yaw_trim_minus).setOnClickListener(this);
        controlLayer.findViewById(R.id.yaw_trim_plus).setOnClickListener(this);
        // Each trim starts from the value GlobalSettings holds only when
        // GlobalSettings.isAutoSave() is true; the trim buttons store every change either way.
        yawTrim = (GlobalSettings.isAutoSave())? GlobalSettings.getYawTrim() : 0;
        controlLayer.findViewById(R.id.roll_trim_minus).setOnClickListener(this);
        controlLayer.findViewById(R.id.roll_trim_plus).setOnClickListener(this);
        rollTrim = (GlobalSettings.isAutoSave())? GlobalSettings.getRollTrim() : 0;
        controlLayer.findViewById(R.id.pitch_trim_minus).setOnClickListener(this);
        controlLayer.findViewById(R.id.pitch_trim_plus).setOnClickListener(this);
        pitchTrim = (GlobalSettings.isAutoSave())? GlobalSettings.getPitchTrim() : 0;

        flipBtn = controlLayer.findViewById(R.id.flip);
        flipBtn.setOnClickListener(this);

        // With the tick interval equal to the whole duration, the timer only serves to disarm the
        // flip once FLIP_TIMEOUT has passed.
        flipCountDownTimer = new CountDownTimer(FLIP_TIMEOUT, FLIP_TIMEOUT) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                // Disarms the flip and restores the idle icon, the same as a second press of the
                // flip button.
                waitingForFlip = false;
                flipBtn.setImageResource(R.mipmap.btn_flip);
            }
        };

        controlLayer.findViewById(R.id.takeoff).setOnClickListener(this);
        controlLayer.findViewById(R.id.land).setOnClickListener(this);
        controlLayer.findViewById(R.id.stop).setOnClickListener(this);
        controlLayer.findViewById(R.id.adjust_gyroscope).setOnClickListener(this);

        controlLayer.findViewById(R.id.photo).setOnClickListener(this);//拍照
        controlLayer.findViewById(R.id.video).setOnClickListener(this);//录像
        controlLayer.findViewById(R.id.vr_mode_photo_left).setOnClickListener(this);
        controlLayer.findViewById(R.id.vr_mode_photo_right).setOnClickListener(this);
        controlLayer.findViewById(R.id.vr_mode_video_left).setOnClickListener(this);
        controlLayer.findViewById(R.id.vr_mode_video_right).setOnClickListener(this);

        throttlePanel = activity.findViewById(R.id.throttle_panel_holder);
        throttleHandle = activity.findViewById(R.id.throttle_handle);
        directionPanel = activity.findViewById(R.id.direction_panel_holder);
        directionHandle = activity.findViewById(R.id.direction_handle);

        // 视图尺寸在布局完成后才可用
        controlPanel.post(new Runnable() {
            @Override
            public void run() {
                // Widths and heights read by the listeners below are fixed at this moment; the
                // listeners keep these numbers and do not pick up later size changes.
                if (!initialized) {
                    // Both stick listeners take joyStickPanel as the root whose offset converts
                    // raw screen touches into panel coordinates.
                    throttlePanel.setOnTouchListener(new ControlUIManager.PanelOnTouchListener(throttlePanel, throttleHandle, joyStickPanel, THROTTLE_PANEL));
                    directionPanel.setOnTouchListener(new ControlUIManager.PanelOnTouchListener(directionPanel, directionHandle, joyStickPanel, DIRECTION_PANEL));

                    // Until this runs the trim managers are null, which is why onResume checks
                    // them before redrawing the cursors.
                    yawTrimUIManager = new ControlUIManager.TrimUIManager(controlLayer.findViewById(R.id.yaw_trim),ControlUIManager.TrimUIManager.YAW);
                    rollTrimUIManager = new ControlUIManager.TrimUIManager(controlLayer.findViewById(R.id.roll_trim),ControlUIManager.TrimUIManager.ROLL);
                    pitchTrimUIManager = new ControlUIManager.TrimUIManager(controlLayer.findViewById(R.id.pitch_trim),ControlUIManager.TrimUIManager.PITCH);
                    // Left null when a sensor is missing; the tilt toggle returns early in that
                    // case, so the null listener is never registered.
                    if (hasOrientationSensor) {
                        orientationSensorListener = new ControlUIManager.OrientationSensorListener(directionPanel, directionHandle);
                    }
                    initialized = true;
                }
            }
        });

        // Allows up to five overlapping sounds on the music stream; each load returns the id that
        // later play calls use.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        shootSoundId = soundPool.load(context, R.raw.shutter, 1);
        recordSoundId = soundPool.load(context, R.raw.di, 1);
        dingSoundId = soundPool.load(context, R.raw.ding, 1);
        trimSoundId = soundPool.load(context, R.raw.btn_turn, 1);
        middleSoundId = soundPool.load(context, R.raw.btn_middle, 1);
        // Builds the waiting popup here because onDestroy, showWaitingPop and dismissWaitingPop
        // all use it without a null check.
        initPopupWindow();

        // The listener removes itself on its first call, so setSpeedLevel(1) runs only once, after
        // the path view has been laid out; API levels below 16 only offer the older method name.
        faruiTrackView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT < 16) {
                            faruiTrackView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            faruiTrackView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        faruiTrackView.setSpeedLevel(1);
                    }
                });

        // The Boolean tag carries the selection state; onClick casts getTag to Boolean, so the tag
        // must be set before the first click.
        trajectoryFlight.setTag(false);
        trajectoryFlight.setSelected(false);

        // Starts in manual mode: direction stick and roll and pitch gauges visible, path view
        // hidden and cleared.
        isPath = false;
        directionPanel.setVisibility(View.VISIBLE);
        controlLayer.findViewById(R.id.roll_trim).setVisibility(View.VISIBLE);
        controlLayer.findViewById(R.id.pitch_trim).setVisibility(View.VISIBLE);
        faruiTrackView.setVisibility(View.INVISIBLE);
        faruiTrackView.reset();

        voiceSwitch.setTag(false);
        voiceSwitch.setSelected(false);
        recognizerUtil = new RecognizerUtil(context);
        recognizerUtil.setCommandListener(new CommandListener() {
            @Override
            public void flyTo(int direction,String data) {
                // Voice directions 0..3 mean left, right, up and down. The handle jumps to a fixed
                // fraction of the panel and full deflection is reported on one axis; any other
                // value moves nothing and only schedules the reset.
                int x=0;
                int y=0;
                // Half the handle width serves as its radius when placing it around the chosen
                // point.
                int w = directionHandle.getWidth()/2;   //handle w
                switch (direction){
                    case 0:
                        //set handle left
                        x = directionPanel.getWidth()/6;
                        y = directionPanel.getHeight()/2;
                        directionHandle.layout(x-w, y-w, x+w,  y+w);
                        if (listener!=null)
                            listener.onDirectionPanelChange(new float[] {-1.f,0.f});
                        break;
                    // Integer division runs before the multiplication; a 301 px wide panel gives
                    // 301/6 = 50, then 50*5 = 250 as the handle's center x.
                    case 1:
                        //set handle right
                        x = directionPanel.getWidth()/6*5;
                        y = directionPanel.getHeight()/2;
                        directionHandle.layout(x-w, y-w, x+w,  y+w);
                        if (listener!=null)
                            listener.onDirectionPanelChange(new float[] {1.f,0.f});
                        break;
                    case 2:
                        //set handle up
                        x = directionPanel.getWidth()/2;
                        y = directionPanel.getHeight()/9;
                        directionHandle.layout(x-w, y-w, x+w,  y+w);
                        if (listener!=null)
                            listener.onDirectionPanelChange(new float[] {0.f,1.f});
                        break;
                    case 3:
                        //set handle down
                        x = directionPanel.getWidth()/2;
                        y = directionPanel.getHeight()/9*8;
                        directionHandle.layout(x-w, y-w, x+w,  y+w);
                        if (listener!=null)
                            listener.onDirectionPanelChange(new float[] {0.f,-1.f});
                        break;
                }
                // Each command schedules its own reset after three seconds. A second command given
                // within that window is recentered when the first command's reset fires.
                directionHandle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetDirectionPanel();
                    }
                },3000);
            }

            @Override
            public void flyUp(String data) {
                Log.d("test", "----------flyUp----------");
                // Clicking the takeoff button runs the normal onClick takeoff path, including the
                // listener action and the ding. The selected state only highlights the button for
                // three seconds.
                controlLayer.findViewById(R.id.takeoff).performClick();
                controlLayer.findViewById(R.id.takeoff).setSelected(true);
                controlLayer.findViewById(R.id.takeoff).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetDirectionPanel();
                        controlLayer.findViewById(R.id.takeoff).setSelected(false);
                    }
                },3000);

            }

            @Override
            public void flyDown(String data) {
                Log.d("test", "----------flyDown----------");
                // Same pattern as flyUp, routed through the land button.
                controlLayer.findViewById(R.id.land).performClick();
                controlLayer.findViewById(R.id.land).setSelected(true);
                controlLayer.findViewById(R.id.land).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetDirectionPanel();
                        controlLayer.findViewById(R.id.land).setSelected(false);
                    }
                },3000);

            }

            // Recognizer messages other than the three commands are ignored.
            @Override
            public void onMessage(String data) {
            }
        });
    }


    /**
     * Puts both sticks back at their rest positions and reports them, re-registers the sensors if
     * tilt steering was left on, and redraws the trim cursors once the posted setup has built
     * them.
     */
    public void onResume() {
        resetDirectionPanel();
        resetThrottlePanel();
        // 注册重力和地磁传感器
        if (gyroscopeEnabled) {
            // The listener is non-null here, because gyroscopeEnabled can only become true after
            // the two-sensor check in onClick.
            sensorManager.registerListener(orientationSensorListener, gravitySensor, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(orientationSensorListener, magneticSensor, SensorManager.SENSOR_DELAY_GAME);
        }
        //校正值
        if (rollTrimUIManager != null) {
            rollTrimUIManager.invalidate(rollTrim);
        }
        if (yawTrimUIManager != null) {
            yawTrimUIManager.invalidate(yawTrim);
        }
        if (pitchTrimUIManager != null) {
            pitchTrimUIManager.invalidate(pitchTrim);
        }
    }

    public void onPause() {
        // Only unregisters; gyroscopeEnabled is kept so onResume registers the sensors again.
        if (gyroscopeEnabled) {
            sensorManager.unregisterListener(orientationSensorListener, gravitySensor);
            sensorManager.unregisterListener(orientationSensorListener, magneticSensor);
        }

    }

    /**
     * The sound pool is nulled after release, so no click handler that plays a sound may run after
     * this. The speech recognizer is shut down, so it stops listening with the screen.
     */
    public void onDestroy(){
        soundPool.release();
        soundPool = null;
        recognizerUtil.exitRecognize();
        // The popup is only dismissed when it is showing.
        if(waiting.isShowing()){
            waiting.dismiss();
        }
    }

    /**
     * Turns touches on one stick panel into a handle position kept inside a circle and reports it
     * as an x/y pair in -1..1. The which field tells throttle from direction, and only the
     * direction stick handles flips and tilt mode.
     */
    private class PanelOnTouchListener implements View.OnTouchListener {
        private View container;
        private View handle;
        /**
         * Panel center in the container's own coordinates; the handle center moves around this
         * point.
         */
        private int centerX;
        private int centerY;
        private int bottomY;
        /**
         * Sum of the root's and container's left and top edges, each measured from its own parent;
         * it is subtracted from raw screen coordinates to place touches in the container's frame.
         */
        private int offsetX;
        private int offsetY;
        private int handleRadius;
        private int panelRadius = 0;
        private int yawThreshold;
        private View root;
        private int which;

        PanelOnTouchListener(View container, View handle, View root, int which) {
            this.container = container;
            this.handle = handle;
            this.which = which;
            this.root = root;
            centerX = this.container.getWidth() / 2;
            centerY = this.container.getHeight() / 2;
            bottomY = this.container.getHeight() - this.handle.getHeight() / 2;
            offsetX = this.root.getLeft() + this.container.getLeft();
            offsetY = this.root.getTop() + this.container.getTop();
            handleRadius = this.handle.getWidth() / 2;
            Log.d("ZSR", "handleRadius: "+handleRadius);
            // Largest distance the handle center may move from the panel center; a 300x240 panel
            // with a 60 px handle gives min(150, 120) - 30 = 90.
            panelRadius = Math.min(centerX, centerY) - this.handle.getWidth() / 2;
            yawThreshold = (int) (panelRadius * YAW_VALID_THRESHOLD);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // In tilt mode the direction stick consumes touches without moving, so the sensor
            // listener alone drives it.
            if(which == DIRECTION_PANEL && gyroscopeEnabled){
                return true;
            }
            // Touching the direction stick cancels one-key return before the touch is processed.
            if (oneKeyReturn == 1 && which == DIRECTION_PANEL) {
                cancelOneKeyReturn();
            }
            int newX = ((int) event.getRawX()) - offsetX;
            int newY = ((int) event.getRawY()) - offsetY;

            // Throttle dead zone: a touch within yawThreshold of center horizontally snaps x to
            // center, so a vertical throttle drag does not also send small yaw values.
            if(which == THROTTLE_PANEL && Math.abs(newX - centerX) <= yawThreshold){
                newX = centerX;
            }

            int newHandleX; // valid position of handle center
            int newHandleY;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Touches outside the circle are projected onto its edge at the same angle.
                    // atan only covers -pi/2..pi/2, so pi is added for touches left of center.
                    // With center (150,120) and radius 90, a touch at (300,120) gives angle 0 and
                    // a handle at (240,120). A zero dx is handled apart to avoid dividing by zero.
                    if ((newX - centerX) * (newX - centerX) + (newY - centerY) * (newY - centerY) > panelRadius * panelRadius) {
                        double dx = newX - centerX;
                        double dy = newY - centerY;
                        if (dx != 0){
                            double tan = dy / dx;
                            double radian = Math.atan(tan);
                            radian += ((dx < 0) ? Math.PI : 0);
                            newHandleX = (int) (centerX + panelRadius * Math.cos(radian));
                            newHandleY = (int) (centerY + panelRadius * Math.sin(radian));
                        } else {
                            newHandleX = centerX;
                            newHandleY = (newY > centerY) ? centerY + panelRadius : centerY - panelRadius;
                        }
                    } else {
                        newHandleX = newX;
                        newHandleY = newY;
                    }

                    // An armed flip fires when the direction handle passes half the radius on
                    // either axis. The larger axis picks the flip: horizontal sends direction 0
                    // with side 0xff for right and 0 for left. Vertical sends direction 1 with
                    // 0xff for up and 0 for down, since screen y grows downward.
                    if (waitingForFlip && which == DIRECTION_PANEL &&
                            (Math.abs(newHandleX - centerX) > panelRadius * FLIP_THRESHOLD
                            || Math.abs(newHandleY - centerY) > panelRadius * FLIP_THRESHOLD)) {
                        waitingForFlip = false;
                        flipCountDownTimer.cancel();
                        flipBtn.setImageResource(R.mipmap.btn_flip);
                        if (Math.abs(newHandleX - centerX) > Math.abs(newHandleY - centerY)) {
                            listener.onFlip(0, (newHandleX - centerX > 0) ? 0xff : 0);
                        } else {
                            listener.onFlip(1, (newHandleY - centerY > 0) ? 0 : 0xff);
                        }
                    }

                    // The handle is placed directly with layout, centered on the clamped point.
                    handle.layout(
                        newHandleX - handleRadius, newHandleY - handleRadius,
                        newHandleX + handleRadius, newHandleY + handleRadius);
                    Log.d("zsr",
                            "newX: "+newHandleX+", newY = "+newHandleY+", handleRadius = "+handleRadius+
                            ", (newX - handleRadius) = "+(newHandleX - handleRadius)+", (newY - handleRadius) = "+(newHandleY - handleRadius)+
                                    ", (newX + handleRadius) = "+(newHandleX + handleRadius)+", (newY + handleRadius) = "+(newHandleY + handleRadius));
                    // update control value
                    if (listener != null) {
                        // x grows to the right and y grows upward, each divided by the radius;
                        // since the handle is clamped to the circle, both stay within -1..1. A
                        // handle at (240,120) with center (150,120) and radius 90 gives (1, 0).
                        float[] value = {
                                ((float) (newHandleX - centerX)) / panelRadius,
                                ((float) (centerY - newHandleY)) / panelRadius
                        };
                        switch (which) {
                            case THROTTLE_PANEL:
                                listener.onThrottlePanelChange(value);
                                Log.d("panel", "THROTTLE_PANEL: "+ value);
                                break;
                            case DIRECTION_PANEL:
                                listener.onDirectionPanelChange(value);
                                Log.d("panel", "DIRECTION_PANEL: "+ value);
                                break;
                        }
                    }

                    break;
                // On release x always recenters. A throttle in manual mode keeps its height, read
                // back from the handle's current top plus half its height; the direction stick and
                // a centered-mode throttle return to the middle.
                case MotionEvent.ACTION_UP:
                    newHandleX = centerX;
                    newHandleY = (which == THROTTLE_PANEL && altHoldMode == 0) ?
                            throttleHandle.getTop() + throttleHandle.getHeight() / 2 : centerY;
                    handle.layout(
                        newHandleX - handleRadius, newHandleY - handleRadius,
                        newHandleX + handleRadius, newHandleY + handleRadius);
                    // The rest position is reported the same way as a move, so the listener sees
                    // the throttle's held height or (0, 0).
                    if (listener != null) {
                        float[] value = {
                                ((float) (newHandleX - centerX)) / panelRadius,
                                ((float) (centerY - newHandleY)) / panelRadius
                        };
                        switch (which) {
                            case THROTTLE_PANEL:
                                listener.onThrottlePanelChange(value);
                                break;
                            case DIRECTION_PANEL:
                                listener.onDirectionPanelChange(value);
                                break;
                        }
                    }
                    break;
            }
            // Returning true keeps the rest of the gesture coming to this listener. Actions other
            // than down, move and up leave the handle in place and report nothing.
            return true;
        }
    }


    /**
     * Steers the direction stick from device tilt. The latest gravity and magnetic readings give
     * an orientation; pitch and roll become stick deflection, and the handle is moved to match.
     */
    private class OrientationSensorListener implements SensorEventListener {
        View container;
        View handle;
        /**
         * Each array keeps the latest reading of its sensor, so an event from either sensor
         * recomputes the orientation from the newest pair.
         */
        float[] gravityValues = new float[3];
        float[] magneticValues = new float[3];
        int centerX;
        int centerY;
        int handleRadius;
        int panelRadius;
        double angleX;
        double angleY;

        /**
         * A tilt of 45 degrees (pi/4 radians) counts as full deflection.
         */
        static final double MAX_ARC = Math.PI / 4;

        OrientationSensorListener(View container, View handle) {
            this.container = container;
            this.handle = handle;
            // Geometry is captured at construction, like the touch listener, and assumes the
            // direction panel is already laid out.
            centerX = this.container.getWidth() / 2;
            centerY = this.container.getHeight() / 2;
            handleRadius = this.handle.getWidth() / 2;
            panelRadius = Math.min(centerX, centerY) - handleRadius;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // While tilt steering is registered, any sensor event cancels one-key return.
            if (oneKeyReturn == 1) {
                cancelOneKeyReturn();
            }
            if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
                // Copies the values because the framework may reuse the event's array for later
                // events.
                gravityValues = event.values.clone();
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magneticValues = event.values.clone();
            }

            float[] rotation = new float[9];
            float[] values = new float[3];
            // getOrientation fills azimuth, pitch and roll in radians; only pitch and roll are
            // used here.
            SensorManager.getRotationMatrix(rotation, null,  gravityValues, magneticValues);
            SensorManager.getOrientation(rotation, values);
            angleX = values[1];
            angleY = values[2];

            // Limits the combined tilt to MAX_ARC while keeping its direction. Pitch 0.6 and roll
            // 0.8 give r = 1.0, so both are scaled by about 0.785, to about 0.471 and 0.628.
            double r = Math.sqrt((angleX * angleX + angleY * angleY));
            if (r > MAX_ARC) {
                angleX *= (MAX_ARC / r);
                angleY *= (MAX_ARC / r);
            }
            // Divides by MAX_ARC to reach -1..1; x uses negated pitch and y uses roll, so the
            // example above becomes x = -0.6 and y = 0.8.
            float x = (float) (-angleX / MAX_ARC);
            float y = (float) (angleY / MAX_ARC);

            // Same rule as the touch stick: past half deflection, the larger axis picks the flip,
            // and a positive x or y sends side 0xff.
            if (waitingForFlip && (Math.abs(x) > FLIP_THRESHOLD|| Math.abs(y) > FLIP_THRESHOLD)) {
                waitingForFlip = false;
                flipCountDownTimer.cancel();
                flipBtn.setImageResource(R.mipmap.btn_flip);
                if (Math.abs(x) > Math.abs(y)) {
                    listener.onFlip(0, x > 0 ? 0xff : 0);
                } else {
                    listener.onFlip(1, y > 0 ? 0xff : 0);
                }
            }

            if (listener != null) {
                listener.onDirectionPanelChange(new float[] { x, y });
            }

            // Screen y grows downward, so dy is subtracted to draw an upward deflection above
            // center.
            int dx = (int) (x * panelRadius);
            int dy = (int) (y * panelRadius);
            handle.layout(centerX + dx - handleRadius, centerY - dy - handleRadius, centerX + dx + handleRadius, centerY - dy + handleRadius);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    }

    /**
     * Centers the direction handle and reports (0, 0). It is used after voice commands, on resume,
     * when tilt steering stops and when the voice switch toggles.
     */
    private void resetDirectionPanel(){
        int centerX = directionPanel.getWidth() / 2;
        int centerY = directionPanel.getHeight() / 2;
        int radius = directionHandle.getWidth() / 2;
        directionHandle.layout(
                centerX - radius, centerY - radius,
                centerX + radius, centerY + radius);

        Log.d("voice_switch","centerX: "+centerX  +", centerY = "+centerY+", r = "+ radius +
                ", centerX-r = "+ (centerX - radius)+", centerY-r = "+(centerY - radius)+
                ", centerX+r = "+ (centerX + radius)+", centerY+r = "+(centerY + radius));
        if (listener != null) {
            listener.onDirectionPanelChange(new float[] { 0f, 0f });
        }
    }

    /**
     * Puts the throttle at its rest position for the current mode. With altitude hold off the
     * handle sits at the bottom and (0, -1) is reported; a 300 px panel with a 60 px handle puts
     * its center at 270. With altitude hold on it is centered and (0, 0) is reported.
     */
    private void resetThrottlePanel() {
        int radius = throttleHandle.getWidth() / 2;
        int x = throttlePanel.getWidth() / 2;
        int y = throttlePanel.getHeight() / 2;
        if(altHoldMode == 0) {
            y = throttlePanel.getHeight() - throttleHandle.getHeight() / 2;
            throttleHandle.layout(
                    x - radius, y - radius,
                    x + radius, y + radius);
            if (listener != null) {
                listener.onThrottlePanelChange(new float[]{0f, -1f});
            }
        } else {
            throttleHandle.layout(
                    x - radius, y - radius,
                    x + radius, y + radius);
            if (listener != null) {
                listener.onThrottlePanelChange(new float[]{0f, 0f});
            }
        }
    }

    /**
     * Places a trim gauge's cursor at a distance from center proportional to the trim. The step is
     * the free travel divided by 48 and scaled by 0.814; a 500 px gauge with a 20 px cursor gives
     * 480/48*0.814 = 8.14 px per step, so trim 23 sits about 187 px from center. Any type other
     * than PITCH or ROLL is treated as yaw.
     */
    private class TrimUIManager{
        static final int YAW = 0;
        static final int ROLL = 1;
        static final int PITCH = 2;

        View cursor;
        int type;
        int centerX;
        int centerY;
        int cursorHeight;
        int cursorWidth;
        float step;

        TrimUIManager(View container, int type){
            this.type = type;
            this.centerX = container.getWidth() / 2;
            this.centerY = container.getHeight() / 2;
            if (type == PITCH) {
                this.cursor = container.findViewById(R.id.pitch_trim_cursor);
                step = (container.getHeight() - cursor.getHeight()) / 48.0f * 0.814f;
            } else if(type == ROLL) {
                this.cursor = container.findViewById(R.id.roll_trim_cursor);
                step = (container.getWidth() - cursor.getWidth()) / 48.0f * 0.814f;
            } else{
                this.cursor = container.findViewById(R.id.yaw_trim_cursor);
                step = (container.getWidth() - cursor.getWidth()) / 48.0f * 0.814f;
            }
            this.cursorHeight = cursor.getHeight() / 2;
            this.cursorWidth = cursor.getWidth() / 2;
        }

        /**
         * Pitch moves the cursor vertically, with a positive trim placing it below center; the
         * other types move it horizontally, with a positive trim placing it right of center. The
         * offset is cast to int, which truncates toward zero.
         */
        void invalidate(int trim) {
            if (type == PITCH) {
                cursor.layout(centerX - cursorWidth, centerY + (int)(step * trim) - cursorHeight,
                        centerX + cursorWidth, centerY + (int)(step * trim) + cursorHeight);
            } else {
                cursor.layout(centerX + (int) (step * trim) - cursorWidth, centerY - cursorHeight,
                        centerX + (int) (step * trim) + cursorWidth, centerY + cursorHeight);
            }
        }

    }

    @Override
    public void onClick(View v) {
        //查看声音设置
        boolean ringtone = GlobalSettings.isRingtoneOn();
        // The sound setting is read once per click and applies to every sound played in this
        // handler. Cases that break fall through to the ding at the end; the trim, photo and video
        // cases, and a tilt toggle without sensors, return early and skip it.
        switch (v.getId()) {
            // Opening the panel redraws the trim cursors, so it relies on the posted setup having
            // built the trim managers. When SaveData.getSupportHeight() returns true it also
            // resets the throttle, reports the current altitude-hold mode and shows the mode
            // buttons.
            case R.id.control_panel_ctrl:// 控制板开关
                if (controlPanelVisible) {
                    controlPanelCtrl.setImageResource(R.mipmap.btn_off);
                    controlPanel.setVisibility(View.INVISIBLE);
                    settingButtonsThree.setVisibility(View.INVISIBLE);

                    controlPanelVisible = false;
                    listener.onVideoCtrlChange(true);
                } else {
                    yawTrimUIManager.invalidate(yawTrim);
                    rollTrimUIManager.invalidate(rollTrim);
                    pitchTrimUIManager.invalidate(pitchTrim);

                    controlPanelCtrl.setImageResource(R.mipmap.btn_on);
                    controlPanel.setVisibility(View.VISIBLE);
                    settingButtonsThree.setVisibility(View.VISIBLE);
                    controlPanelVisible = true;
                    listener.onVideoCtrlChange(false);
                    if(SaveData.getSupportHeight()) {
                        resetThrottlePanel();
                        listener.onAltHoldModeChange(altHoldMode);
                        altHoldButtons.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.gyroscope_ctrl:
                // Without both sensors the toggle only shows a message and returns before the
                // ding.
                if (!hasOrientationSensor) {
                    Toast.makeText(context, "您的设备未配备重力传感器或地磁传感器," +
                            "请使用手动操作", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Switching tilt steering off also clears trajectory flight and restores the
                // manual layout. Switching it on leaves the stick as is until the first sensor
                // event moves it.
                if (gyroscopeEnabled) {
                    gyroscopeCtrl.setImageResource(R.mipmap.btn_gravity);
                    sensorManager.unregisterListener(orientationSensorListener, gravitySensor);
                    sensorManager.unregisterListener(orientationSensorListener, magneticSensor);
                    gyroscopeEnabled = false;
                    resetDirectionPanel();
                    trajectoryFlight.setTag(false);
                    trajectoryFlight.setSelected(false);
                    isPath = false;
                    directionPanel.setVisibility(View.VISIBLE);
                    controlLayer.findViewById(R.id.roll_trim).setVisibility(View.VISIBLE);
                    controlLayer.findViewById(R.id.pitch_trim).setVisibility(View.VISIBLE);
                    faruiTrackView.setVisibility(View.INVISIBLE);
                    faruiTrackView.reset();
                } else {
                    gyroscopeCtrl.setImageResource(R.mipmap.btn_gravity2);
                    sensorManager.registerListener(orientationSensorListener, gravitySensor, SensorManager.SENSOR_DELAY_GAME);
                    sensorManager.registerListener(orientationSensorListener, magneticSensor, SensorManager.SENSOR_DELAY_GAME);
                    gyroscopeEnabled = true;
                }
                break;
            case R.id.trajectory_flight:
                //播放声音
                SoundPlayUtils.play(SoundPlayUtils.SOUND_DING);
                // Flips the Boolean tag; the path view replaces the direction stick and the roll
                // and pitch gauges while it is selected, and deselecting clears the drawn path.
                boolean isChecked = !(Boolean) trajectoryFlight.getTag();
                trajectoryFlight.setTag(isChecked);//tag 设置为true为选中状态
                trajectoryFlight.setSelected(isChecked);
                isPath = isChecked;
                if(isChecked){
                    directionPanel.setVisibility(View.INVISIBLE);
                    controlLayer.findViewById(R.id.roll_trim).setVisibility(View.INVISIBLE);
                    controlLayer.findViewById(R.id.pitch_trim).setVisibility(View.INVISIBLE);
                    faruiTrackView.setVisibility(View.VISIBLE);
                }else{
                    directionPanel.setVisibility(View.VISIBLE);
                    controlLayer.findViewById(R.id.roll_trim).setVisibility(View.VISIBLE);
                    controlLayer.findViewById(R.id.pitch_trim).setVisibility(View.VISIBLE);
                    faruiTrackView.setVisibility(View.INVISIBLE);
                    faruiTrackView.reset();
                }
                break;
            case R.id.speed_ctrl:
                // Cycles 0, 1, 2, 0 and reports the new level.
                speed = (speed + 1) % SPEED_DRAWABLE_IDS.length;
                speedCtrl.setImageResource(SPEED_DRAWABLE_IDS[speed]);
                listener.onSpeedChange(speed);
                break;
            case R.id.light_ctrl:
                lightON = 1 - lightON;
                lightCtrl.setImageResource((lightON == 1) ? R.mipmap.btn_light2 : R.mipmap.btn_light);
                listener.onLightCtrlChange(lightON);
                break;
            case R.id.headless_ctrl:
                headlessEnable = 1- headlessEnable;
                headlessCtrl.setImageResource((headlessEnable == 1)? R.mipmap.btn_head2 : R.mipmap.btn_head);
                listener.onHeadlessModeChange(headlessEnable);
                break;
            case R.id.althold_ctrl:// 定高
                // The throttle is reset before the mode is reported, so the listener first
                // receives the new rest value and then the mode.
                altHoldMode = 1 - altHoldMode;
                if(altHoldMode == 1){
                    altHoldCtrl.setImageResource(R.mipmap.btn_height2);
                    altHoldButtons.setVisibility(View.VISIBLE);
                }else{
                    altHoldCtrl.setImageResource(R.mipmap.btn_height);
                    altHoldButtons.setVisibility(View.INVISIBLE);
                }
                resetThrottlePanel();
                listener.onAltHoldModeChange(altHoldMode);
                break;
            case R.id.one_key_return://一键返航
                // Toggles one-key return between 0 and 1; stick input, tilt input, takeoff, land
                // and stop switch it back off.
                oneKeyReturn = 1 - oneKeyReturn;
                oneKeyReturnBtn.setImageResource((oneKeyReturn == 1)? R.mipmap.btn_flyback2 : R.mipmap.btn_flyback);
                listener.onOneKeyReturnModeChange(oneKeyReturn);
                break;
            case R.id.settings:// 第二层设置
                // The second settings layer toggles on its current visibility, and the icon
                // follows.
                if (settingButtonsTwo.getVisibility() == View.VISIBLE) {
                    settingButtonsTwo.setVisibility(View.INVISIBLE);
                    settingBtn.setImageResource(R.mipmap.btn_more);
                } else {
                    settingButtonsTwo.setVisibility(View.VISIBLE);
                    settingBtn.setImageResource(R.mipmap.btn_more2);
                }
                break;

            // 微调按钮只播放微调提示音，不播放按键音
            case R.id.yaw_trim_plus:
                // Each press moves the trim one step up to TRIM_MAX, stores it, redraws the cursor
                // and sends the shifted value; yaw 0 becomes 1 and is sent as 25. The sound still
                // plays at the limit, and the center sound plays whenever the trim lands on 0.
                if (yawTrim < TRIM_MAX){
                    yawTrim++;
                    GlobalSettings.setYawTrim(yawTrim);
                    yawTrimUIManager.invalidate(yawTrim);
                    if (listener != null) {
                        listener.onYawTrimChange(yawTrim + TRIM_OFFSET);
                    }

                }
                if(ringtone) soundPool.play(yawTrim != 0 ? trimSoundId : middleSoundId, 0.8f, 0.8f, 1, 0, 1.0f);
                return;
            case R.id.yaw_trim_minus:
                // Mirrors the plus case down to TRIM_MIN; -23 is sent as 1.
                if (yawTrim > TRIM_MIN){
                    yawTrim--;
                    GlobalSettings.setYawTrim(yawTrim);
                    yawTrimUIManager.invalidate(yawTrim);
                    if (listener != null){
                        listener.onYawTrimChange(yawTrim + TRIM_OFFSET);
                    }
                }

                if(ringtone) soundPool.play(yawTrim != 0 ? trimSoundId : middleSoundId, 0.8f, 0.8f, 1, 0, 1.0f);
                return;
            // Same steps as the yaw buttons, applied to the roll trim and its gauge.
            case R.id.roll_trim_plus:
                if (rollTrim < TRIM_MAX){
                    rollTrim++;
                    GlobalSettings.setRollTrim(rollTrim);
                    rollTrimUIManager.invalidate(rollTrim);
                    if (listener != null){
                        listener.onRollTrimChange(rollTrim + TRIM_OFFSET);
                    }

                }
                if(ringtone) soundPool.play(rollTrim != 0 ? trimSoundId : middleSoundId, 0.8f, 0.8f, 1, 0, 1.0f);
                return;
            case R.id.roll_trim_minus:
                if (rollTrim > TRIM_MIN){
                    rollTrim--;
                    GlobalSettings.setRollTrim(rollTrim);
                    rollTrimUIManager.invalidate(rollTrim);
                    if (listener != null){
                        listener.onRollTrimChange(rollTrim + TRIM_OFFSET);
                    }
                }
                if(ringtone) soundPool.play(rollTrim != 0 ? trimSoundId : middleSoundId, 0.8f, 0.8f, 1, 0, 1.0f);
                return;

            // Same steps as the yaw buttons, applied to the pitch trim, whose gauge moves
            // vertically.
            case R.id.pitch_trim_plus:
                if (pitchTrim < TRIM_MAX){
                    pitchTrim++;
                    GlobalSettings.setPitchTrim(pitchTrim);
                    pitchTrimUIManager.invalidate(pitchTrim);
                    if (listener != null){
                        listener.onPitchTrimChange(pitchTrim + TRIM_OFFSET);
                    }

                }
                if(ringtone) soundPool.play(pitchTrim != 0 ? trimSoundId : middleSoundId, 0.8f, 0.8f, 1, 0, 1.0f);
                return;
            case R.id.pitch_trim_minus:
                if (pitchTrim > TRIM_MIN) {
                    pitchTrim--;
                    GlobalSettings.setPitchTrim(pitchTrim);
                    pitchTrimUIManager.invalidate(pitchTrim);
                    if (listener != null){
                        listener.onPitchTrimChange(pitchTrim + TRIM_OFFSET);
                    }

                }
                if(ringtone) soundPool.play(pitchTrim != 0 ? trimSoundId : middleSoundId, 0.8f, 0.8f, 1, 0, 1.0f);
                return;
            case R.id.flip:// 翻滚
                // The first press arms the flip, starts the timeout and sends the flip action; a
                // second press only disarms it and does not tell the listener.
                if (!waitingForFlip) {
                    waitingForFlip = true;
                    flipCountDownTimer.start();
                    flipBtn.setImageResource(R.mipmap.btn_flip2);
                    listener.onAction(PlaneStatus.FLIP);
                } else {
                    waitingForFlip = false;
                    flipCountDownTimer.cancel();
                    flipBtn.setImageResource(R.mipmap.btn_flip);
                }
                break;
            case R.id.adjust_gyroscope:// 校准陀螺仪
                listener.onAction(PlaneStatus.ADJUST_GYROSCOPE);
                break;
            case R.id.takeoff://起飞
                // Takeoff, land and stop send their action first and then clear one-key return if
                // it was on.
                listener.onAction(PlaneStatus.TAKEOFF);
                if(oneKeyReturn == 1) {
                    cancelOneKeyReturn();
                }
                break;
            case R.id.land:
                listener.onAction(PlaneStatus.LAND);
                if(oneKeyReturn == 1) {
                    cancelOneKeyReturn();
                }
                break;
            case R.id.stop:
                listener.onAction(PlaneStatus.STOP);
                if(oneKeyReturn == 1) {
                    cancelOneKeyReturn();
                }
                break;
            // 拍照和录像只播放各自的提示音，不播放按键音
            case R.id.photo:
            case R.id.vr_mode_photo_left:
            case R.id.vr_mode_photo_right:
                // The snapshot directory is created before asking the listener. The shutter sound
                // only plays when onTakePhoto returns true, and the early return skips the ding.
                File photoDir = new File(Const.getPhoneSnapshotPath());
                Log.d("photo", "onClick: "+photoDir);
                if (!photoDir.exists()){
                    photoDir.mkdirs();
                }
                if (listener.onTakePhoto()) {
                    if(ringtone) shootStreamId = soundPool.play(shootSoundId, 0.8f, 0.8f, 1, 0, 1.0f);
                }
                return;
            case R.id.video:
            case R.id.vr_mode_video_left:
            case R.id.vr_mode_video_right:
                // Same order as the photo case: the record directory is created first, and the
                // sound depends on onTakeVideo returning true.
                File videoDir = new File(Const.getPhoneRecordPath());
                Log.d("video", "onClick: "+videoDir);
                if (!videoDir.exists()){
                    videoDir.mkdirs();
                }
                if (listener.onTakeVideo()) {
                    if(ringtone) recordStreamId = soundPool.play(recordSoundId, 0.8f, 0.8f, 1, 0, 1.0f);
                }
                return;
            case R.id.rev_camera:
                // The toggled value is sent to the listener and then stored through
                // GlobalSettings.
                cameraReversed = !cameraReversed;
                listener.onCameraReverseChange(cameraReversed);
                GlobalSettings.changeCameraReverseSetting(cameraReversed);
                 break;
            // VR mode swaps in its own buttons and closes the control panel, sending
            // onVideoCtrlChange(true) as the panel toggle does when closing.
            case R.id.vr_mode_ctrl:
                buttonsPanel.setVisibility(View.INVISIBLE);
                vrModeButtonsPanel.setVisibility(View.VISIBLE);
                vrModeVideoTime.setVisibility(View.VISIBLE);
                controlPanelCtrl.setImageResource(R.mipmap.btn_off);
                controlPanel.setVisibility(View.INVISIBLE);
                controlPanelVisible = false;
                listener.onVideoCtrlChange(true);
                listener.onVRModeChange(true);
                break;
            case R.id.vr_mode_ctrl_left:
            // Leaving VR mode restores the normal buttons but leaves the control panel closed.
            case R.id.vr_mode_ctrl_right:
                buttonsPanel.setVisibility(View.VISIBLE);
                vrModeButtonsPanel.setVisibility(View.INVISIBLE);
                vrModeVideoTime.setVisibility(View.INVISIBLE);
                listener.onVRModeChange(false);
                break;
            case R.id.hand_recognize:// 手势识别
                // Flips gesture recognition and reports the new state.
                handRecognizeEnabled = !handRecognizeEnabled;
                handRecognizeCtrl.setImageResource(handRecognizeEnabled ? R.mipmap.btn_gesture2: R.mipmap.btn_gesture);
                listener.onHandRecognizeChange(handRecognizeEnabled);
                break;

            case R.id.voice_switch://语音识别按钮
                //播放声音
                SoundPlayUtils.play(SoundPlayUtils.SOUND_DING);
                // The Boolean tag holds the switch state; it is set before the first click, like
                // the trajectory tag.
                boolean voiceTagSwitch = !(Boolean) voiceSwitch.getTag() ;
                voiceSwitch.setTag(voiceTagSwitch);
                voiceSwitch.setSelected(voiceTagSwitch);
                voiceSwitch.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        voiceSwitch.setEnabled(true);
                    }
                },1000);
                // Turning voice on centers the stick, starts recognition and shows a tip that
                // clears after five seconds. Turning it off centers the stick, stops recognition
                // and hides the text.
                if(voiceTagSwitch){
                    initialized = true;
                    resetDirectionPanel();
                    recognizerUtil.startRecognize();

                    faruiRecognizeText.setVisibility(View.VISIBLE);
                    faruiRecognizeText.setText(R.string.ic_voice_tips);
                    faruiRecognizeText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            faruiRecognizeText.setText("");
                        }
                    },5000);
                }else{
                    initialized = false;
                    resetDirectionPanel();
                    recognizerUtil.stopRecognize();
                    faruiRecognizeText.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }

        // Plays the ding for every case that breaks out of the switch, including unknown ids.
        if(ringtone) dingStreamId = soundPool.play(dingSoundId, 0.8f, 0.8f, 1, 0, 1.0f);
    }

    /**
     * Many click paths and the flip detection call the listener without a null check, so it must
     * be set before the user can interact.
     */
    public void setControlListener(ControlUIManager.ControlListener listener) {
        this.listener = listener;
    }

    /**
     * Transparent background, sized to its content; setOutsideTouchable(false) keeps touches
     * outside from dismissing it.
     */
    private void initPopupWindow() {
        View view = LayoutInflater.from(context).inflate(R.layout.waiting, null);
        waiting = new PopupWindow(context);
        waiting.setContentView(view);
        waiting.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.colorTransparent)));
        waiting.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        waiting.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        waiting.setOutsideTouchable(false);
    }

    public void showWaitingPop (){
        // Shown centered over the control layer.
        waiting.showAtLocation(controlLayer, Gravity.CENTER, 0, 0);
    }

    public void dismissWaitingPop(){
        waiting.dismiss();
    }

    /**
     * Clears one-key return, restores its icon and reports 0; callers check that the mode is on
     * before calling.
     */
    private void cancelOneKeyReturn() {
        oneKeyReturn = 0;
        oneKeyReturnBtn.setImageResource(R.mipmap.btn_flyback);
        listener.onOneKeyReturnModeChange(oneKeyReturn);
    }

    /**
     * Stick values are [x, y] pairs in -1..1 with y positive upward. Trim indices run 1..47 with
     * 24 at center, and flag-style modes are 0 or 1.
     */
    public interface ControlListener {

        void onThrottlePanelChange(float[] value);// x,y值

        void onDirectionPanelChange(float[] value);

        void onYawTrimChange(int index);

        void onRollTrimChange(int index);

        void onPitchTrimChange(int index);

        /**
         * The returned value decides whether the shutter sound plays.
         */
        boolean onTakePhoto();

        boolean onTakeVideo();

        void onVRModeChange(boolean vrMode);

        /**
         * Level 0..2, matching the speed icon shown.
         */
        void onSpeedChange(int level);

        void onLightCtrlChange(int mode);

        void onCameraReverseChange(boolean reversed);

        void onAltHoldModeChange(int mode);

        void onHandRecognizeChange(boolean enabled);

        /**
         * Receives PlaneStatus constants: flip, gyroscope calibration, takeoff, land and stop.
         */
        void onAction(int action);

        void onVideoCtrlChange(boolean paused);

        /**
         * direction 0 is horizontal and 1 is vertical; side is 0xff for right or up and 0 for left
         * or down.
         */
        void onFlip(int direction, int side);

        void onHeadlessModeChange(int headlessEnable);

        /**
         * Receives 1 when the button turns the mode on and 0 when it is turned off by any path.
         */
        void onOneKeyReturnModeChange(int oneKeyReturn);
    }

}
