/*
 * Turns each JPEG frame from the UDP receiver into the live picture, recordings, photos and
 * gesture input, but only while playing. A frame is fed to the AVI encoder when recording and kept
 * as currentFrame for takePhoto. It is then decoded, rotated 180° if the camera is reversed and
 * optionally smoothed. It is drawn to the screen surface, full screen or twice side by side in VR
 * mode. A 448x256 crop goes to the hand-gesture recognizer; its results start a photo countdown or
 * toggle recording, and its box is drawn over the video for half a second. FPS values from the
 * supervisor reach the UI through the shared RenderTask. stop kills the encoder, frees the held
 * frame and clears context so later callbacks skip the screen.
 */
package com.belveza.yeeplane.activity.fpvHT.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belveza.yeeplane.R;
import com.belveza.yeeplane.activity.fpvHT.cv.HandGestureRecognizer;
import com.belveza.yeeplane.activity.fpvHT.cv.HandRecognizer;
import com.belveza.yeeplane.activity.fpvHT.cv.ImageUtil;
import com.belveza.yeeplane.activity.fpvHT.udp.UdpRecvSocket;
import com.belveza.yeeplane.activity.fpvHT.util.AviEncoder;
import com.belveza.yeeplane.activity.fpvHT.util.FileUtil;
import com.belveza.yeeplane.activity.fpvHT.util.UIUtil;

import java.text.DecimalFormat;

public class VideoController implements UdpRecvSocket.JpegRecvListener, AviEncoder.AviEncoderListener,
        HandGestureRecognizer.RecognitionCallback, FpsSupervisor.FpsUpdateListener {

    public static final boolean VIDEO_MODE_VGA = true;
    private static final boolean DEBUG = true;
    /**
     * Passed to the hand-gesture recognizer as its first argument.
     */
    private static final int THREAD_NUM = 3;
    /**
     * The recognizer receives this value and 5000 ms (3000 * 5 / 3).
     */
    private static final long RECOGNIZE_INTERVAL = 3000;

    private SurfaceView screenSurface;
    private SurfaceHolder screenHolder;
    private SurfaceView countdownSurface;
    private SurfaceHolder countdownHolder;
    private int countdownViewWidth;
    private Rect dstRect;
    private Rect dstRectLeft;
    private Rect dstRectRight;
    private Paint paint;
    private ImageView bg;
    private ImageView video;
    private ImageView vrModeVideoLeft;
    private ImageView vrModeVideoRight;
    private View recordTimeBar;
    private View vrModeRecordTimeBarLeft;
    private View vrModeRecordTimeBarRight;
    private Chronometer chronometer;
    private Chronometer vrModeChronometerLeft;
    private Chronometer vrModeChronometerRight;
    private ImageView redDot;
    private ImageView vrModeRedDotLeft;
    private ImageView vrModeRedDotRight;
    private TextView fpsText;
    private boolean playing;
    /**
     * Owned here until the next frame replaces it or stop frees it; swapped and read under this
     * object's lock.
     */
    private FrameBufferPool.FrameBuffer currentFrame;
    private boolean cameraReversed;
    private Matrix reverseMatrix;
    private VideoCtrlCallback vcCallback;
    private AviEncoder aviEncoder;
    private boolean recording;
    /**
     * True when no recording file is open or still being encoded. It is cleared when recording
     * starts and set again by onFinishEncoding or onEncodingError.
     */
    private boolean recordFinished;
    private Context context;
    private Animation alphaAnimation;
    private CountdownTask countdownTask;
    private boolean VRMode;
    private HandGestureRecognizer handGestureRecognizer;
    private boolean recognizing;
    /**
     * Screen-space box from the last recognition; drawn on frames within 500 ms of recognizeTime,
     * then cleared.
     */
    private Rect recognitionBound;
    private long recognizeTime;
    private boolean active;
    private FpsSupervisor fpsSupervisor;
    private RenderTask renderTask;
    private int frameCnt;
    private long[] frameTime = new long[10];
    private int frameCursor;
    /**
     * Message 0 shows the photo-saved hint and message 1 the video-saved hint; it is passed to
     * FileUtil.savePhoto.
     */
    private Handler mediaHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (context == null)
                return; // stopped: the screen is gone
            if (msg.what == 0) {
                Toast.makeText(context, R.string.hint_photo_saved, Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1) {
                Toast.makeText(context, R.string.hint_video_saved, Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Lets resume restart playback only if pause interrupted it.
     */
    private boolean playingBeforePause;
    private boolean preprocess = false;
    private boolean sharpen = false;
    private float blurRadius = 4;

    /**
     * The context must be an Activity; it is cast to look up every view.
     */
    public VideoController(Context context) {
        this.context = context;

        final Activity activity = (Activity) context;
        screenSurface = (SurfaceView) (activity.findViewById(R.id.screen_surface));
        screenHolder = screenSurface.getHolder();

        countdownSurface = (SurfaceView) (activity.findViewById(R.id.photo_countdown));
        countdownHolder = countdownSurface.getHolder();
        // Kept above the video and translucent so the countdown pie draws over the picture.
        countdownSurface.setZOrderOnTop(true);
        countdownHolder.setFormat(PixelFormat.TRANSLUCENT);
        countdownHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The countdown square is sized from the surface width, so the task can only be
                // built once the surface exists.
                countdownViewWidth = countdownSurface.getWidth();
                countdownTask = new CountdownTask(new Runnable() {
                    @Override
                    public void run() {
                        takePhoto();
                    }
                });
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });

        dstRect = UIUtil.getScreenRect(context);
        // Each VR half is half the screen wide and covers the middle half of its height; on
        // 1920x1080 that gives (0,270,960,810) and (960,270,1920,810).
        dstRectLeft = new Rect(0, dstRect.bottom / 4, dstRect.right / 2, dstRect.bottom / 4 * 3);
        dstRectRight = new Rect(dstRect.right / 2, dstRect.bottom / 4, dstRect.right, dstRect.bottom / 4 * 3);
        paint = new Paint();
        paint.setColor(Color.YELLOW);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
        bg = (ImageView) activity.findViewById(R.id.bg);
        video = (ImageView) activity.findViewById(R.id.video);
        vrModeVideoLeft = (ImageView) activity.findViewById(R.id.vr_mode_video_left);
        vrModeVideoRight = (ImageView) activity.findViewById(R.id.vr_mode_video_right);
        recordTimeBar = activity.findViewById(R.id.record_time_bar);
        vrModeRecordTimeBarLeft = activity.findViewById(R.id.record_time_bar_left);
        vrModeRecordTimeBarRight = activity.findViewById(R.id.record_time_bar_right);
        chronometer = (Chronometer) activity.findViewById(R.id.timer);
        vrModeChronometerLeft = (Chronometer) activity.findViewById(R.id.timer_left);
        vrModeChronometerRight = (Chronometer) activity.findViewById(R.id.timer_right);
        redDot = (ImageView) activity.findViewById(R.id.red_dot);
        vrModeRedDotLeft = (ImageView) activity.findViewById(R.id.red_dot_left);
        vrModeRedDotRight = (ImageView) activity.findViewById(R.id.red_dot_right);
        fpsText = (TextView) activity.findViewById(R.id.fps);
        activity.findViewById(R.id.show_fps).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (fpsText.getVisibility() == View.VISIBLE) {
                    fpsText.setVisibility(View.INVISIBLE);
                } else {
                    fpsText.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });
        activity.findViewById(R.id.show_fps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps cycle the radius 3, 2, 1, then off; reaching 0 disables smoothing and
                // resets the radius to 4, so the next tap gives 3 again.
                blurRadius -= 1;
                if (blurRadius == 0) {
                    preprocess = false;
                    Toast.makeText(context, "Blur disabled", Toast.LENGTH_SHORT).show();
                    blurRadius = 4;
                } else {
                    Toast.makeText(context, "Blur radius " + String.valueOf(blurRadius), Toast.LENGTH_SHORT).show();
                    preprocess = true;
                }
            }
        });
        activity.findViewById(R.id.fpv_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharpen = !sharpen;
                Toast.makeText(context, "Sharpen " + (sharpen ? "enabled" : "disabled"), Toast.LENGTH_SHORT).show();
            }
        });
        playing = false;
        cameraReversed = GlobalSettings.isCameraReversed();
        reverseMatrix = new Matrix();
        // Applied to each decoded frame when cameraReversed is set.
        reverseMatrix.postRotate(180);
        renderTask = new RenderTask();
        aviEncoder = new AviEncoder();
        aviEncoder.setAviEncoderListener(this);
        aviEncoder.setReversed(cameraReversed);
        // Started once here and runs until stop kills it; recordings only open and close files on
        // it.
        aviEncoder.start();
        recording = false;
        recordFinished = true;
        alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(500); // duration - half a second
        alphaAnimation.setInterpolator(new LinearInterpolator()); // do not alter
        // animation rate
        alphaAnimation.setRepeatCount(Animation.INFINITE); // Repeat animation
        // infinitely
        alphaAnimation.setRepeatMode(Animation.REVERSE); // Reverse animation at
        // the end so the
        // button will fade
        // back in
        handGestureRecognizer = new HandGestureRecognizer(THREAD_NUM, RECOGNIZE_INTERVAL * 5 / 3,
                RECOGNIZE_INTERVAL, this);
    }

    public void setVideoCtrlCallback(VideoCtrlCallback callback) {
        vcCallback = callback;
    }

    public void setFpsSupervisor(FpsSupervisor fpsSupervisor) {
        // Detaches from any previous supervisor so only one sends updates. onFrameReceived calls
        // this field, so it has to be set before frames arrive while playing.
        if (this.fpsSupervisor != null) {
            this.fpsSupervisor.removeListener(this);
            this.fpsSupervisor = null;
        }
        this.fpsSupervisor = fpsSupervisor;
        this.fpsSupervisor.addListener(this);
    }

    @Override
    public void onFpsUpdate(float fps) {
        // PlaneController.stop closes the supervisor, which stops these calls, before stop() here.
        renderTask.setFps(fps);
        ((Activity) context).runOnUiThread(renderTask);
    }

    public void activate() {
        active = true;
        start();
    }

    public void enableHandRecognize(boolean recognize) {
        recognizing = recognize;
    }

    public void start() {
        playing = true;
    }

    public void resume() {
        // Does nothing unless the last pause interrupted playback; only then is the callback told.
        if (playingBeforePause) {
            playing = true;
            if (vcCallback != null) {
                vcCallback.videoResume();
            }
        }
    }

    public void pause() {
        // Recorded so that pausing an already stopped controller does not start playback on
        // resume.
        playingBeforePause = playing;
        playing = false;
        if (playingBeforePause && vcCallback != null) {
            vcCallback.videoPause();
        }
    }

    public void stop() {
        playing = false;
        aviEncoder.kill();
        if (currentFrame != null) {
            currentFrame.free();
            currentFrame = null;
        }
        // Callbacks that come after this, such as a UI post from the encoder, the recognizer or
        // the countdown, find context null and skip the screen.
        context = null;
    }

    public void reversedCamera(boolean reversed) {
        cameraReversed = reversed;
        aviEncoder.setReversed(reversed);
    }

    public void setVRMode(boolean VRMode) {
        this.VRMode = VRMode;
    }

    public synchronized boolean takePhoto() {
        // Holds the same lock as the frame swap in onFrameReceived, so currentFrame cannot be
        // freed and replaced while it is handed to FileUtil.savePhoto.
        if (playing && currentFrame != null) { // a photo can only be saved while playing
            FileUtil.savePhoto(currentFrame, cameraReversed, mediaHandler);
            return true;
        }
        return false;
    }

    /**
     * Toggles recording and returns true. It returns false when not playing, or when starting is
     * asked for while the last file is still finishing, i.e. recordFinished is false.
     */
    public boolean takeVideo() {
        if (playing && (recording || recordFinished)) {
            if (!recording) {
                recording = true;
                recordFinished = false;
                // From here onFrameReceived feeds each frame to the encoder until the next toggle.
                aviEncoder.openNewFile();

                video.setImageResource(R.mipmap.btn_video2);
                vrModeVideoLeft.setImageResource(R.mipmap.btn_video2);
                vrModeVideoRight.setImageResource(R.mipmap.btn_video2);
                recordTimeBar.setVisibility(View.VISIBLE);
                vrModeRecordTimeBarLeft.setVisibility(View.VISIBLE);
                vrModeRecordTimeBarRight.setVisibility(View.VISIBLE);
                redDot.startAnimation(alphaAnimation);
                vrModeRedDotLeft.setAnimation(alphaAnimation);
                vrModeRedDotRight.setAnimation(alphaAnimation);
                chronometer.setBase(SystemClock.elapsedRealtime());
                chronometer.start();
                vrModeChronometerLeft.setBase(SystemClock.elapsedRealtime());
                vrModeChronometerLeft.start();
                vrModeChronometerRight.setBase(SystemClock.elapsedRealtime());
                vrModeChronometerRight.start();
            } else {
                // The button image is restored only in onFinishEncoding, once the encoder has
                // closed the file.
                recording = false;
                recordTimeBar.setVisibility(View.INVISIBLE);
                vrModeRecordTimeBarLeft.setVisibility(View.INVISIBLE);
                vrModeRecordTimeBarRight.setVisibility(View.INVISIBLE);
                redDot.clearAnimation();
                vrModeRedDotLeft.clearAnimation();
                vrModeRedDotRight.clearAnimation();
                chronometer.stop();
                vrModeChronometerLeft.stop();
                vrModeChronometerRight.stop();
                aviEncoder.closeFile();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * populate screen, save video, call handgesture recognizer.
     */
    @Override
    public void onFrameReceived(FrameBufferPool.FrameBuffer frame) {
        // When playing, the frame stays held until the next one arrives; when not playing, it is
        // freed at once.
        if (playing) {
            if (recording) {
                // Fed with the undecoded frame before decoding, so the recording keeps frames even
                // if they fail to decode for display.
                aviEncoder.feed(frame);
            }
            // Each frame is held as currentFrame until the next one arrives so takePhoto can save
            // it; the previous buffer goes back to the pool here, under the lock takePhoto holds.
            synchronized (this) {
                if (currentFrame != null) {
                    currentFrame.free();
                }

                currentFrame = frame;
            }
            Bitmap cameraFrame = BitmapFactory.decodeByteArray(frame.bytes(), 0, frame.size());
            // An undecodable frame stays held as currentFrame and is already recorded; it is just
            // not drawn, counted or recognized.
            if (cameraFrame == null) {
                return;
            }
            if (cameraReversed) {
                cameraFrame = Bitmap.createBitmap(cameraFrame, 0, 0,
                        cameraFrame.getWidth(), cameraFrame.getHeight(), reverseMatrix, true);
            }
            Bitmap processedBitmap;
            if (preprocess) {
                // cameraFrame, not the smoothed bitmap, is what the recognizer gets below.
                processedBitmap = ImageUtil.smooth(cameraFrame, sharpen, blurRadius, 0.5f, 1.5f, 5, 10);
            } else {
                processedBitmap = cameraFrame;
            }

            fpsSupervisor.onFrame();

            Activity activity = (Activity) context;
            // Hides the background image once video appears; the visibility check avoids a UI post
            // on every frame.
            if (activity != null && bg.getVisibility() != View.INVISIBLE) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bg.setVisibility(View.INVISIBLE);
                    }
                });
            }

            // Null while the surface is not ready; the frame is then skipped after being held and
            // recorded.
            Canvas canvas = screenHolder.lockCanvas();
            if (canvas == null) {
                Log.e("canvas", "null");
                return;
            }

            if (VRMode) {
                // Clearing first matters in VR mode because the two halves leave the top and
                // bottom quarters undrawn.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                canvas.drawBitmap(processedBitmap, // !input image!
                        new Rect(0, //x start
                                0, //y start
                                processedBitmap.getWidth(), //x end
                                processedBitmap.getHeight()), //y end
                        dstRectLeft, //destination
                        paint //paint
                );
                canvas.drawBitmap(processedBitmap, // !input image!
                        new Rect(0, //x start
                                0, //y start
                                processedBitmap.getWidth(), //x end
                                processedBitmap.getHeight()), //y end
                        dstRectRight, //destination
                        paint //paint
                );
            } else {
                canvas.drawBitmap(processedBitmap, // !input image!
                        new Rect(0, //x start
                                0, //y start
                                processedBitmap.getWidth(), //x end
                                processedBitmap.getHeight()), //y end
                        dstRect, //destination
                        paint //paint
                );
            }

            if (recognitionBound != null) {
                if (System.currentTimeMillis() - recognizeTime < 500) {
                    canvas.drawRect(recognitionBound, paint);
                } else {
                    recognitionBound = null;
                }
            }
            screenHolder.unlockCanvasAndPost(canvas);
            if (recognizing) {
                // The 448x256 size here is the scale that rectTrans undoes for the returned box.
                handGestureRecognizer.recognize(ImageUtil.cropResize(cameraFrame, 448, 256));
            }
        } else {
            // Not shown, so the buffer goes straight back to the pool.
            frame.free();
            return;
        }
    }

    @Override
    public void onHandGestureRecognized(final int result, org.opencv.core.Rect bound) {
        // The box and time are stored even after stop. Actions run on the UI thread: HI runs the
        // countdown on a new thread, and OK toggles recording.
        this.recognitionBound = rectTrans(bound);
        recognizeTime = System.currentTimeMillis();
        Activity activity = (Activity) context;
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (result) {
                    case HandRecognizer.RecognitionResult.HI: // photo gesture
                        new Thread(countdownTask).start();
                        break;
                    case HandRecognizer.RecognitionResult.OK: // video gesture
                        takeVideo();
                        break;
                }
            }
        });
    }

    // scales a bound from the 448x256 recognition image to screen coordinates
    private Rect rectTrans(org.opencv.core.Rect rect) {
        Rect result = new Rect();
        result.left = (int) (((float) rect.x) / 448.0 * ((float) dstRect.right));
        result.top = (int) (((float) rect.y) / 256.0 * ((float) dstRect.bottom));
        result.right = result.left + (int) (((float) rect.width) / 448.0 * ((float) dstRect.right));
        result.bottom = result.top + (int) (((float) rect.height) / 256.0 * ((float) dstRect.bottom));
        return result;
    }

    /**
     * used to calculate video fps
     */
    private void fpsCount() {
        frameTime[frameCursor] = System.currentTimeMillis();
        frameCnt++;
        frameCursor = (frameCursor + 1) % 10;
        if (frameCnt >= 10) {
            float fps = 9.0f / ((frameTime[(frameCursor + 9) % 10] - frameTime[frameCursor]) / 1000.0f);
            renderTask.setFps(fps);
        } else {
            float fps = (float) frameCnt / ((frameTime[frameCursor - 1] - frameTime[0]) / 1000.0f);
            renderTask.setFps(fps);
        }
    }

    @Override
    public void onReadyToEncode() {
    }

    @Override
    public void onFinishEncoding() {
        // Set before the context check so a new recording can start even if the screen is gone.
        recordFinished = true;
        final Activity activity = (Activity) context;
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                video.setImageResource(R.mipmap.btn_video);
                vrModeVideoLeft.setImageResource(R.mipmap.btn_video);
                vrModeVideoRight.setImageResource(R.mipmap.btn_video);
                Toast.makeText(activity, R.string.hint_video_saved, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onEncodingError(int errorCode) {
        // The recording failed or was dropped; lets takeVideo start the next one.
        recordFinished = true;
    }

    @Override
    public void onPacketLoss(int lostCount, int totalCount, float lossRate) {

    }

    public interface VideoCtrlCallback {
        void videoPause();

        void videoResume();
    }

    private class RenderTask implements Runnable {
        /**
         * Formats 29.456 as 29.46; values below 1 show no leading digit, e.g. .50.
         */
        DecimalFormat decimalFormat = new DecimalFormat(".00");
        float fps;

        @Override
        public void run() {
            fpsText.setText("fps: " + decimalFormat.format(fps));
        }

        void setFps(float fps) {
            this.fps = fps;
        }
    }

    /**
     * Sweeps a translucent white pie clockwise from the top over about two seconds on its own
     * thread, clears it, then posts finishAction to the UI thread.
     */
    private class CountdownTask implements Runnable {
        private static final int PERIOD = 2000;
        private static final int UPDATE_INTERVAL = 50;
        private RectF rectF;
        private Paint cdPaint;
        private Runnable finishAction;

        CountdownTask(final Runnable finishAction) {
            // Square of the countdown surface width read in surfaceCreated.
            rectF = new RectF(0, 0, countdownViewWidth, countdownViewWidth);
            cdPaint = new Paint();
            cdPaint.setAntiAlias(true);
            cdPaint.setColor(Color.WHITE);
            cdPaint.setAlpha(128);
            this.finishAction = finishAction;
        }

        @Override
        public void run() {
            // PERIOD / UPDATE_INTERVAL + 1 gives 41 steps of 9°, so the angle runs 9 to 369° and
            // the full circle shows on the last two steps.
            for (int i = 1; i <= PERIOD / UPDATE_INTERVAL + 1; i++) {
                Canvas canvas = countdownHolder.lockCanvas();
                if (canvas == null)
                    return; // the surface is gone with the screen
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                int angle = 9 * i;
                canvas.drawArc(rectF, -90, angle, true, cdPaint);
                countdownHolder.unlockCanvasAndPost(canvas);
                try {
                    Thread.sleep(UPDATE_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Clears the pie before the photo so the overlay is gone when takePhoto runs.
            Canvas canvas = countdownHolder.lockCanvas();
            if (canvas == null)
                return;
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            countdownHolder.unlockCanvasAndPost(canvas);
            Activity activity = (Activity) context;
            // After stop context is null, so a countdown that finishes late takes no photo.
            if (activity != null)
                activity.runOnUiThread(finishAction);
        }
    }
}
