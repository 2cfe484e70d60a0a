/*
 * Connects the FPV screen's UI, video and UDP link to a plane. The constructor creates and starts
 * an FPS supervisor, the UI manager, the video controller, the UDP receive and send sockets, a
 * reliable command sender that gets acks from the receiver, a PlaneStatus and a background
 * ControlTask. UI callbacks write stick, trim and mode values into the shared PlaneStatus. The
 * ControlTask thread reads PlaneStatus and submits a plane-control frame every interval
 * milliseconds, but only after a handshake ack sets planeReady. The measured video FPS retunes
 * that interval, and the activity lifecycle must be forwarded to resume(), pause() and stop().
 */
package com.belveza.yeeplane.activity.fpvHT.common;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.belveza.yeeplane.R;
import com.belveza.yeeplane.activity.fpvHT.udp.UdpRecvSocket;
import com.belveza.yeeplane.activity.fpvHT.udp.UdpSendSocket;
import com.belveza.yeeplane.activity.fpvHT.util.AviEncoder;
import com.belveza.yeeplane.view.DrawPathView;

import java.nio.charset.Charset;

public class PlaneController implements UdpRecvSocket.AckRecvListener, UdpRecvSocket.CmdRecvListener, ControlUIManager.ControlListener, VideoController.VideoCtrlCallback, FpsSupervisor.FpsUpdateListener{
    private static final boolean DEBUG_SHOW_WHOLE_LOG = false;
    private static final boolean DEBUG_SHOW_SINGLE_LOG = true;
    /**
     * onFpsUpdate maps frame rates between these bounds linearly onto the ControlTask interval.
     * Rates outside the bounds pin the interval to its maximum or minimum.
     */
    private static final float FPS_UPPER_BOUND = 10;
    private static final float FPS_LOWER_BOUND = 3;
    /**
     * 5 s is both the length and the tick period of the handshake countdown.
     */
    private static final long WAIT_TIMEOUT = 5 * 1000;

    private Context context;
    private PlaneStatus planeStatus;
    private UdpSendSocket udpSendSocket;
    private UdpRecvSocket udpRecvSocket;
    private ReliableCommandSender commandSender;
    private VideoController videoController;
    private ControlUIManager controlUIManager;
    private ControlTask controlTask;
    private FpsSupervisor fpsSupervisor;
    private View photoBtn;
    private View videoBtn;

    /**
     * Becomes true once a handshake ack is handled and is never reset. Frames are only sent and
     * video control is only honoured while it is true.
     */
    private boolean planeReady;
    /**
     * Mirrors whether video is unpaused, so resume() and pause() only drive the control task when
     * frames should be flowing.
     */
    private boolean controlEnable;
    /**
     * Set when the handshake countdown expires. After that, onAckReceived ignores late handshake
     * acks.
     */
    private boolean handshakeTimeout;
    private String fpvVersion;

    /**
     * Because the tick interval equals the total time, only onFinish matters. It fires 5 s after
     * handshake() starts the timer unless a handshake ack cancels it first.
     */
    private CountDownTimer handshakeCountDownTimer = new CountDownTimer(WAIT_TIMEOUT, WAIT_TIMEOUT) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            Toast.makeText(context, context.getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();
            controlUIManager.dismissWaitingPop();
            handshakeTimeout = true;
        }
    };

    /**
     * context must be an Activity, since it is cast for view lookup and runOnUiThread.
     * fpsSupervisor is built before videoController because it is passed to it, and commandSender
     * exists before it is registered as the receiver's ack listener.
     */
    public PlaneController(Context context) {
        this.context = context;

        Activity activity = (Activity) context;
        photoBtn = activity.findViewById(R.id.photo);
        videoBtn = activity.findViewById(R.id.video);

        fpsSupervisor = new FpsSupervisor();
        fpsSupervisor.addListener(this);
        fpsSupervisor.start();

        controlUIManager = new ControlUIManager(context);
        controlUIManager.setControlListener(this);

        videoController = new VideoController(context);
        videoController.setVideoCtrlCallback(this);
        videoController.setFpsSupervisor(fpsSupervisor);

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.MulticastLock multicastLock = wifiManager.createMulticastLock("PVTM UDP");
        udpRecvSocket = new UdpRecvSocket(multicastLock);
        udpRecvSocket.setJpegRecvListener(videoController);
        udpRecvSocket.setCmdRecvListener(this);
        udpRecvSocket.receive();

        udpSendSocket = new UdpSendSocket(context);
        udpSendSocket.start();

        commandSender = new ReliableCommandSender(5, udpSendSocket);
        udpRecvSocket.setAckRecvListener(commandSender);
        commandSender.start();

        planeStatus = new PlaneStatus();

        // The task's run() begins paused, so no frames go out until restart() is called from
        // onVideoCtrlChange or resume().
        controlTask = new ControlTask();
        controlTask.start();
    }

    public void resume() {
        controlUIManager.onResume();
        videoController.resume();
        udpRecvSocket.resume();
        fpsSupervisor.restart();
        // Skipping the restart before the handshake, or while video is paused, keeps resume() from
        // starting control frames the user has not enabled.
        if (planeReady && controlEnable)
            controlTask.restart();
    }

    public void pause() {
        controlUIManager.onPause();
        videoController.pause();
        udpRecvSocket.pause();
        fpsSupervisor.pause();
        if (planeReady && controlEnable)
            controlTask.pause();
    }

    /**
     * The timer is cancelled first so it cannot show a toast after teardown. The command sender
     * and the control task both submit to udpSendSocket, so both are halted before that socket is
     * closed.
     */
    public void stop() {
        handshakeCountDownTimer.cancel();
        commandSender.stop();
        controlTask.kill();
        // wake the control task so it can exit
        controlTask.restart();
        udpRecvSocket.close();
        fpsSupervisor.close();
        videoController.stop();
        udpSendSocket.close();
        controlUIManager.onDestroy();
    }

    /**
     * Does nothing once planeReady is true. Readiness can be reached either through this sender
     * callback or through onAckReceived, and both parse the ack identically.
     */
    public void handshake() {
        if (!planeReady) {
            commandSender.commitCommand(ReliableCommandSender.SendingRequest.newMustSendRequest(CtrlCommand.newHandshakeCmd(), new ReliableCommandSender.FinishSendingCallback() {
                @Override
                public void onFinishSending(boolean success, byte[] ackData, int ackDataLength) {
                    if (success) {
                        handshakeCountDownTimer.cancel();
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                controlUIManager.dismissWaitingPop();
                            }
                        });
                        // Ack layout by length: with 20 bytes, the 19 ASCII version bytes start at
                        // index 1. With 21 bytes, index 1 is an unsigned FPS passed to AviEncoder
                        // and the version starts at index 2. With 1 byte or fewer the version is
                        // "OLD". Any other length leaves fpvVersion unchanged.
                        if (ackDataLength > 1) {
                            if (ackDataLength == 20) {
                                fpvVersion = new String(ackData, 1, 19, Charset.forName("ASCII"));
                            } else if (ackDataLength == 21) {
                                fpvVersion = new String(ackData, 2, 19, Charset.forName("ASCII"));
                                // The & 0xFF reads the byte unsigned, so a raw byte of (byte) 0xC8
                                // gives 200 rather than -56.
                                int fps = ackData[1] & 0xFF;
                                AviEncoder.setFPS(fps);
                            }
                        } else {
                            fpvVersion = "OLD";
                        }

                        // Readiness is set before the camera is enabled. From then on,
                        // onVideoCtrlChange and the ControlTask act on this controller.
                        planeReady = true;
                        videoController.activate();
                        videoResume();
                    }
                }
            }));

            controlUIManager.showWaitingPop();
            handshakeCountDownTimer.start();
        }
    }

    public boolean isPlaneReady() {
        return planeReady;
    }

    /**
     * Returns null until the handshake completes, even if a version string was parsed earlier.
     */
    public String getFpvVersion() {
        if (planeReady)
            return fpvVersion;
        else
            return null;
    }

    /**
     * Higher video FPS gives a longer send interval. For example, fps 6.5 gives (6.5-3)/(10-3)*20
     * = 10, so the interval is 30 ms. fps 10 gives 40 ms and fps 3 gives 20 ms, and the int cast
     * truncates fractional offsets.
     */
    @Override
    public void onFpsUpdate(float fps) {
        if (fps > FPS_UPPER_BOUND) {
            controlTask.setInterval(ControlTask.MAX_INTERVAL);
        } else if (fps < FPS_LOWER_BOUND) {
            controlTask.setInterval(ControlTask.MIN_INTERVAL);
        } else {
            int intervalRange = ControlTask.MAX_INTERVAL - ControlTask.MIN_INTERVAL;
            int intervalOffset = (int) ((fps - FPS_LOWER_BOUND) / (FPS_UPPER_BOUND - FPS_LOWER_BOUND) * intervalRange);
            int interval = ControlTask.MIN_INTERVAL + intervalOffset;
            controlTask.setInterval(interval);
        }
    }

    @Override
    public void videoResume() {
        Log.d("video control callback", "video resume");
        CtrlCommand.Builder builder = new CtrlCommand.Builder();
        builder.setType(CtrlCommand.CMD_TYPE_CAMERA);
        builder.setPayload(CtrlCommand.CMD_ENABLE_CAMERA);
        // The enable request is must-send, while videoPause below commits its disable as a normal
        // request.
        commandSender.commitCommand(ReliableCommandSender.SendingRequest.newMustSendRequest(builder.create(), null));
    }

    @Override
    public void videoPause() {
        Log.d("video control callback", "video pause");
        CtrlCommand.Builder builder = new CtrlCommand.Builder();
        builder.setType(CtrlCommand.CMD_TYPE_CAMERA);
        builder.setPayload(CtrlCommand.CMD_DISABLE_CAMERA);
        commandSender.commitCommand(ReliableCommandSender.SendingRequest.newNormalSendRequest(builder.create(), null));
    }

    /**
     * Only a handshake ack that arrives before the timeout is acted on, and ackData must hold at
     * least one byte. The parsing matches the handshake() callback.
     */
    @Override
    public void onAckReceived(byte[] ackData, int ackDataLength) {
        if (ackData[0] == CtrlCommand.CMD_HANDSHAKE && !handshakeTimeout) {
            handshakeCountDownTimer.cancel();
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    controlUIManager.dismissWaitingPop();
                }
            });
            if (ackDataLength > 1) {
                if (ackDataLength == 20) {
                    fpvVersion = new String(ackData, 1, 19, Charset.forName("ASCII"));
                } else if (ackDataLength == 21){
                    fpvVersion = new String(ackData, 2, 19, Charset.forName("ASCII"));
                    int fps = ackData[1] & 0xFF;
                    AviEncoder.setFPS(fps);
                }
            }  else {
                fpvVersion = "OLD";
            }

            planeReady = true;
            videoController.activate();
            videoResume();
        }
    }

    @Override
    public void onCmdReceived(final byte[] cmd, int cmdLength) {
        if (cmdLength == 1) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (cmd[0]) {
                        case CtrlCommand.CMD_TAKE_PHOTO:
                            controlUIManager.onClick(photoBtn);
                            break;
                        case CtrlCommand.CMD_TAKE_VIDEO:
                            controlUIManager.onClick(videoBtn);
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onVideoCtrlChange(boolean paused) {
        // Ignored before the handshake. Resuming video starts the frame loop. Pausing stops the
        // loop and then commits a must-send remote-control stop command.
        if (planeReady) {
            if (!paused) {
                Log.e("control task", "restart");
                controlEnable = true;
                controlTask.restart();
            } else {
                Log.e("control task", "pause");
                controlEnable = false;
                controlTask.pause();
                    CtrlCommand.Builder builder = new CtrlCommand.Builder();
                    builder.setType(CtrlCommand.CMD_TYPE_REMOTE_CTRL);
                    builder.setPayload(new byte[]{CtrlCommand.CMD_STOP_CTRL});
                    commandSender.commitCommand(ReliableCommandSender.SendingRequest.newMustSendRequest(builder.create(), null));
            }
        }
    }

    @Override
    public void onCameraReverseChange(boolean isCamReverse) {
        videoController.reversedCamera(isCamReverse);
    }

    @Override
    public void onHandRecognizeChange(boolean isHandRecognizeEnabled) {
        videoController.enableHandRecognize(isHandRecognizeEnabled);
    }

    // [-1,1] ,[-1,1]
    @Override
    public void onDirectionPanelChange(float[] pitchAndRollRelativeTranslation) {
        // Maps [-1,1] onto 0..256 around 128, with pitch inverted. For example, x = 0.5 gives roll
        // 192 and y = 0.5 gives pitch 64. Only the top is clamped to 255, so inputs below -1 would
        // yield negative values.
        int tempRoll=(int) ( 128+ 128*pitchAndRollRelativeTranslation[0] );
        int tempPitch=(int) ( 128 - 128*pitchAndRollRelativeTranslation[1] );

        Log.d("zsr", "roll: "+tempRoll+", pitch = "+tempPitch);

        planeStatus.setRoll(  ( tempRoll <= 255 ) ? tempRoll:255);
        planeStatus.setPitch( ( tempPitch <= 255 ) ? tempPitch:255);

        Log.e("roll", ""+tempRoll);
        Log.e("pitch", ""+tempPitch);
    }


    @Override
    public void onThrottlePanelChange(float[] yawAndThrottleRelativeTranslation) {
        // Same mapping as the direction panel, but neither axis is inverted, so throttle +1 gives
        // 256, clamped to 255, and -1 gives 0.
        int tempYaw=(int) ( 128+ 128*yawAndThrottleRelativeTranslation[0] );
        int tempThrottle=(int) ( 128+ 128*yawAndThrottleRelativeTranslation[1] );

        Log.d("zsr", "yaw: "+tempYaw+", throttle = "+tempThrottle);


        planeStatus.setYaw(  ( tempYaw <= 255 ) ? tempYaw:255);
        planeStatus.setThrottle(  ( tempThrottle <= 255 ) ? tempThrottle:255);

        Log.e("yaw", ""+tempYaw);
        Log.e("throttle", ""+tempThrottle);

    }

    /**
     * Trim values are stored as given. PlaneStatus treats 24 as neutral when encoding.
     */
    @Override
    public void onYawTrimChange(int newTrimValue) {
        Log.e("yaw trim change",""+newTrimValue);

        planeStatus.setYawTrim(newTrimValue);
    }

    @Override
    public void onRollTrimChange(int newTrimValue) {
        Log.e("roll trim change",""+newTrimValue);

        planeStatus.setRollTrim(newTrimValue);
    }

    @Override
    public void onPitchTrimChange(int newTrimValue) {
        Log.e("pitch trim change",""+newTrimValue);

        planeStatus.setPitchTrim(newTrimValue);
    }

    @Override
    public void onSpeedChange(int newSpeedType) {
        Log.e("speed change",""+newSpeedType);

        planeStatus.setSpeed(newSpeedType);
    }

    @Override
    public void onHeadlessModeChange(int headlessMode) {
        Log.e("headless mode change",""+headlessMode);

        planeStatus.setHeadless(headlessMode);
    }

    @Override
    public void onVRModeChange(boolean isVREnabled) {
        Log.e("VR mode change",""+isVREnabled);

        videoController.setVRMode(isVREnabled);
    }

    @Override
    public void onLightCtrlChange(int lightCtrl) {
        Log.e("light ctrl change", ""+lightCtrl);

        planeStatus.setLightON(lightCtrl);
    }

    @Override
    public void onAltHoldModeChange(int altHoldMode) {
        Log.e("althold mode change", ""+altHoldMode);

        planeStatus.setAltHold(altHoldMode);
    }

    @Override
    public void onOneKeyReturnModeChange(int returnMode) {
        Log.e("oneKeyReturn mode", ""+returnMode);

        planeStatus.setOneKeyReturn(returnMode);
    }

    /**
     * FLIP_ONCE sets a pulse, while the other actions toggle a bit. Action codes not listed are
     * ignored.
     */
    @Override
    public void onAction(int action) {
        Log.e("action",""+action);

        switch (action) {
            case PlaneStatus.LAND:
                planeStatus.flipOneKeyLand();
                break;
            case PlaneStatus.PRE_TURN:
                planeStatus.flipOneKeyPreTurn();
                break;
            case PlaneStatus.RETURN:
                planeStatus.flipOneKeyReturn();
                break;
            case PlaneStatus.STOP:
                planeStatus.flipOneKeyStop();
                break;
            case PlaneStatus.TAKEOFF:
                planeStatus.flipOneKeyTakeOff();
                break;
            case PlaneStatus.FLIP_ONCE:
                planeStatus.flipOnce();
                break;
            case PlaneStatus.ADJUST_GYROSCOPE:
                planeStatus.flipOneKeyAdjust();
                break;
            case PlaneStatus.FLIP:
                planeStatus.flipOneKeyFlip();
                break;
        }
    }

    @Override
    public boolean onTakePhoto() {
        Log.e("action","take photo");

        return videoController.takePhoto();
    }

    @Override
    public boolean onTakeVideo() {
        Log.e("action","take video");

        return videoController.takeVideo();
    }

    /**
     * A dir of 0 is logged as roll and anything else as pitch. PlaneStatus only overrides an axis
     * when dir equals its FLIP_DIR_ROLL (0) or FLIP_DIR_PITCH (1) constant.
     */
    @Override
    public void onFlip(int dir, int val) {
        StringBuilder sb = new StringBuilder();
        sb.append("flip ")
                .append((dir==0) ? "roll val=" : "pitch val=")
                .append(val);
        Log.e("action",sb.toString());

        planeStatus.flip(dir, val);
    }

    /**
     * Background loop that encodes planeStatus and submits it every interval ms while planeReady
     * is true. It blocks on its own monitor while paused.
     */
    class ControlTask extends Thread {
        /**
         * Interval bounds in milliseconds. The task starts at the slowest rate until an FPS update
         * arrives.
         */
        static final int MIN_INTERVAL = 20;
        static final int MAX_INTERVAL = 40;
        int interval = MAX_INTERVAL;
        boolean running;
        boolean pause;
        boolean flyingPath;

        ControlTask() {
        }

        synchronized void setInterval(int interval) {
            this.interval = interval;
        }

        @Override
        public void run() {
            // Starting paused means the first wait() lasts until restart(), even if restart() was
            // called before run() began.
            running = true;
            pause = true;
            while (running) {
                try {
                    if (pause) {
                        synchronized (this) {
                            // pause is checked again under the lock, so a restart() cannot land
                            // before wait() starts. After wake-up, running is checked again so
                            // stop() can end the thread through kill() followed by restart().
                            while (pause)
                                this.wait();
                        }
                        if (!running) {
                            break;
                        }
                    }
                    if (planeReady) {
                        // While the drawn path is flown, its heading moves the direction stick.
                        DrawPathView path = ControlUIManager.faruiTrackView;
                        // flyingPath makes the stick re-centre only once after a path ends, so
                        // later manual stick input is not overwritten every frame.
                        if (ControlUIManager.isPath && path.isMove()) {
                            flyingPath = true;
                            onDirectionPanelChange(new float[]{path.getSin(), -path.getCos()});
                        } else if (flyingPath) {
                            flyingPath = false;
                            onDirectionPanelChange(new float[]{0f, 0f});
                        }
                        CtrlCommand.Builder builder = new CtrlCommand.Builder();
                        builder.setType(CtrlCommand.CMD_TYPE_PLANE);
                        builder.setPayload(planeStatus.getBytes());
                        udpSendSocket.submitCmd(builder.create());
                    }
                    // The interval is re-read on every pass, so setInterval takes effect on the
                    // next sleep.
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * notify wakes the loop if it is blocked in wait(). If it is not blocked, clearing pause
         * alone lets the next pass send a frame.
         */
        void restart() {
            synchronized (this) {
                pause = false;
                this.notify();
            }
        }

        /**
         * Takes effect at the next loop check, so one more frame may still be sent.
         */
        void pause() {
            synchronized (this) {
                pause = true;
            }
        }

        /**
         * Ends the loop only at its next running check. A paused task also needs restart() to
         * leave wait().
         */
        void kill() {
            running = false;
        }
    }
}
