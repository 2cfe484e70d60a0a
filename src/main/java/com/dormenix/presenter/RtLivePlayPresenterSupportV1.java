/*
 * Presenter for live video that can show the stream on its own OpenGL surface instead of the
 * superclass's playback path. The constructor checks the device's OpenGL ES level once, and
 * setUseOpenGlToPlay must then be called to turn the GL path on; that call creates a
 * MyGLSurfaceView whose renderer passes surface events and a model-view-projection matrix to
 * RTVideoLive. Touches on that view pan or pinch-zoom the matrix and report single and double taps
 * to the listener. Split screen and snapshots use the GL path only while it is on; otherwise they
 * fall through to the superclass.
 */
package com.dormenix.presenter;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.drasatix.Const;
import com.bravador.RTVideoLive;
import com.dormenix.presenter.inter.RtLivePlayView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RtLivePlayPresenterSupportV1 extends RtLivePlayPresenter {
    /**
     * Set once in the constructor; every GL branch below needs both this and isUseOpenGlToPlay to
     * be true.
     */
    private boolean mIsSupportOpenGL3 = false;
    private boolean isUseOpenGlToPlay = false;
    /**
     * Null until setUseOpenGlToPlay(true) succeeds; replaced by a new view on each such call.
     */
    private MyGLSurfaceView myGLSurfaceView;
    /**
     * Optional callback; the touch handler checks for null before each call.
     */
    OnGLSurefaceViewTouchListener onGLSurefaceViewTouchListener;

    public RtLivePlayPresenterSupportV1(RtLivePlayView mView) {
        super(mView);
        mIsSupportOpenGL3 = checkIsSupportOpenGL3();
    }

    /**
     * reqGlEsVersion holds the major version in its upper 16 bits, so the 0x30000 threshold needs
     * ES 3.0 or higher; a device that passes isProbablyEmulator is accepted regardless.
     */
    private boolean checkIsSupportOpenGL3() {
        ActivityManager activityManager
                = (ActivityManager) mView.getMyContext().getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        final boolean supportsEs2 =
                configurationInfo.reqGlEsVersion >= 0x30000 || isProbablyEmulator();
        Log.e("test", "configuration.reqGlEsVersion =" + configurationInfo.reqGlEsVersion);
        if (supportsEs2) {
            return true;
        } else {
            Log.e("test", "This device does not support OpenGL ES 2.0.");
            return false;
        }
    }

    /**
     * Heuristic based on build fingerprint and model strings, and only on API level 15
     * (ICE_CREAM_SANDWICH_MR1) or newer.
     */
    private boolean isProbablyEmulator() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                && (Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86"));
    }

    public boolean isUseOpenGlToPlay() {
        return isUseOpenGlToPlay;
    }

    public boolean isSupportOpenGL3() {
        return mIsSupportOpenGL3;
    }

    /**
     * The GL path is switched on only when it is requested and the device qualifies; otherwise the
     * flag is forced back to false, so isUseOpenGlToPlay() reports the mode actually in effect.
     */
    public void setUseOpenGlToPlay(boolean useOpenGlToPlay) {
        isUseOpenGlToPlay = useOpenGlToPlay;
        if (isUseOpenGlToPlay && isSupportOpenGL3()) {
            myGLSurfaceView = new MyGLSurfaceView(mView.getMyContext());
            RTVideoLive.setUseOpenGL30(1);//1为OpenGL3.0   0为 OpenGL 2.0
        } else {
            isUseOpenGlToPlay = false;
            RTVideoLive.setUseOpenGL30(0);//1为OpenGL3.0   0为 OpenGL 2.0
        }
    }

    /**
     * Toggles the inherited split flag and pushes it, with the inherited full-screen flag, to the
     * renderer. Dereferencing myGLSurfaceView is fine here because isUseOpenGlToPlay can only be
     * true after the view was created.
     */
    @Override
    public boolean SplitScreen() {
        if (mIsSupportOpenGL3 && isUseOpenGlToPlay) {
            mIsSplitScreen = !mIsSplitScreen;
            myGLSurfaceView.set3d(mIsSplitScreen, mIs3dFullScreen);
            return mIsSplitScreen;
        } else {
            return super.SplitScreen();
        }
    }

    /**
     * Takes the SD-card route when one is present; otherwise it saves to phone storage and always
     * reports 1, whatever takePicToPhone returned.
     */
    @Override
    public int takePic() {
        if (mIsSupportOpenGL3 && isUseOpenGlToPlay) {
            if (mIsHaveSDCard) {
                return takePicToSDCard();
            } else {
                takePicToPhone();
                return 1;
            }
        } else {
            return super.takePic();
        }
    }

    /**
     * Names the snapshot after the current local time in yyyy-MM-dd_HH-mm-ss form; no file
     * extension is added here.
     */
    @Override
    public boolean takePicToPhone() {
        Date currentTime = new Date(System.currentTimeMillis());
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String date = formatter.format(currentTime);
        return takePicToPhone(Const.PHONE_SNAPSHOT_PATH, date);
    }

    @Override
    public boolean takePicToPhone(String capturePicPath, String capturePicName) {
        if (mIsSupportOpenGL3 && isUseOpenGlToPlay) {
            File file = new File(capturePicPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            RTVideoLive.takePic(new File(file, capturePicName).getAbsolutePath());
            return true;
        } else {
            return super.takePicToPhone(capturePicPath, capturePicName);
        }
    }

    public MyGLSurfaceView getMyGLSurfaceView() {
        return myGLSurfaceView;
    }

    /**
     * Implemented by the UI to hear taps on the GL view; the single-tap and double-tap timing
     * lives in MyGLSurfaceView.onTouch.
     */
    public interface OnGLSurefaceViewTouchListener {
        void onGLSurfaceViewClickListener();

        void onGLSurfaceViewDoubleClickListener();
    }

    public OnGLSurefaceViewTouchListener getOnGLSurefaceViewTouchListener() {
        return onGLSurefaceViewTouchListener;
    }

    public void setOnGLSurefaceViewTouchListener(
            OnGLSurefaceViewTouchListener onGLSurefaceViewTouchListener) {
        this.onGLSurefaceViewTouchListener = onGLSurefaceViewTouchListener;
    }

    /**
     * GLSurfaceView 类
     */
    public class MyGLSurfaceView extends GLSurfaceView implements View.OnTouchListener {
        /**
         * Gesture modes held in mode: DOWN picks DRAG or DOUBLECLICK, a second finger switches to
         * ZOOM, and lifting it goes back to DRAG.
         */
        private static final int DRAG = 1;
        private static final int ZOOM = 2;
        private static final int DOUBLECLICK = 3;
        private int mode;
        /**
         * Finger spacing at the previous zoom move; 0 means no measurement yet, so the first zoom
         * move produces no scale change.
         */
        private float startDistance;
        /**
         * Previous drag point in view pixels; (0,0) serves as the "no previous point" marker and
         * is reset on every DOWN and UP.
         */
        float mPosX = 0;
        float mPosY = 0;
        float mCurPosX;
        float mCurPosY;
        private MyVideoGLRender videoRender;
        /**
         * Time of the last ACTION_DOWN, used for both the double-tap check (200 ms between downs)
         * and the tap check (100 ms from down to up).
         */
        private long actionDownTime;

        public MyGLSurfaceView(Context context) {
            super(context);
            mode = 0;
            startDistance = 0;
            init(context);
        }

        /**
         * The renderer must be created and set before the view is attached, because GLSurfaceView
         * starts its render thread from that renderer.
         */
        private void init(Context context) {
            //指定使用openGL ES 2.0
            setEGLContextClientVersion(2);
            //设置Renderer到GLSurfaceView
            videoRender = new MyVideoGLRender();
            setRenderer(videoRender);
            this.setOnTouchListener(this);
        }

        /**
         * Same emulator heuristic as the outer class's method.
         */
        private boolean isProbablyEmulator() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                    && (Build.FINGERPRINT.startsWith("generic")
                    || Build.FINGERPRINT.startsWith("unknown")
                    || Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86"));
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_OUTSIDE:
                    break;
                case MotionEvent.ACTION_DOWN: {
                    // A second press within 200 ms of the previous press counts as a double tap,
                    // which also restores the renderer's untransformed matrix.
                    if (System.currentTimeMillis() - actionDownTime <= 200) {//双击
                        mode = DOUBLECLICK;
                        if (onGLSurefaceViewTouchListener != null) {
                            Log.d("test", "--onGLSurfaceViewDoubleClickListener--");
                            onGLSurefaceViewTouchListener.onGLSurfaceViewDoubleClickListener();
                        }
                        videoRender.reset();
                    } else {
                        mode = DRAG;
                    }
                    actionDownTime = System.currentTimeMillis();
                    mPosX = 0;
                    mPosY = 0;
                    Log.d("test", "ACTION_DOWN");
                }
                break;
                case MotionEvent.ACTION_UP:
                    Log.d("test", "ACTION_UP");
                    // actionDownTime was refreshed on the last press, so a quick release after the
                    // second press of a double tap also fires the click callback.
                    if (System.currentTimeMillis() - actionDownTime <= 100) {//单击
                        if (onGLSurefaceViewTouchListener != null) {
                            Log.d("test", "--onGLSurfaceViewClickListener--");
                            onGLSurefaceViewTouchListener.onGLSurfaceViewClickListener();
                        }
                    }


                    // Ends the gesture: per-gesture flags are cleared, but the translation and
                    // scale already applied to the matrix stay until reset().
                    mPosX = 0;
                    mPosY = 0;
                    startDistance = 0;
                    videoRender.cleanTranslate();
                    videoRender.cleanScale();

                    break;
                // With one finger left, later moves pan again, and startDistance is cleared so
                // that the next pinch starts from a fresh measurement.
                case MotionEvent.ACTION_POINTER_UP:
                    mode = DRAG;
                    startDistance = 0;
                    videoRender.cleanScale();
                    Log.d("test", "ACTION_POINTER_UP");
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    mode = ZOOM;
                    Log.d("test", "ACTION_POINTER_DOWN");
                    break;
                case MotionEvent.ACTION_MOVE:

                    if (mode == DRAG) {
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();
                        // The first move after a press only records its position, so the first
                        // delta passed on is (0,0).
                        if (mPosX == 0 && mPosY == 0) {
                            mPosX = mCurPosX;
                            mPosY = mCurPosY;
                            Log.d("test", "ACTION_MOVE");
                        }
                        // The Y delta is reversed because screen Y grows downward while GL Y grows
                        // upward.
                        videoRender.move(mCurPosX - mPosX, mPosY - mCurPosY);
                        mPosX = mCurPosX;
                        mPosY = mCurPosY;
                    } else if (mode == ZOOM) {
                        float endDistance = distance(event);// 结束距离
                        if (startDistance == 0) {
                            startDistance = endDistance;
                        }
                        // The scale input is the change in finger spacing in pixels since the last
                        // move; for example, fingers going from 300 to 310 px apart give 10.
                        float scale = endDistance - startDistance;// 距离变化量
                        videoRender.scale(scale, scale);
                        startDistance = endDistance;
                    }
                    break;
            }
            return true;
        }

        /**
         * Uses pointers 0 and 1 only; it is called only in ZOOM mode, which begins with
         * ACTION_POINTER_DOWN.
         */
        private float distance(MotionEvent event) {
            float x = event.getX(1) - event.getX(0);
            float y = event.getY(1) - event.getY(0);
            return (float) Math.sqrt(x * x + y * y);
        }

        public void set3d(boolean mIsSplitScreen, boolean mIs3dFullScreen) {
            videoRender.set3D(mIsSplitScreen, mIs3dFullScreen);
        }

        /**
         * Draws each frame through RTVideoLive using mMVPMatrix, which pan and zoom change step by
         * step. mMVPMatrixFbo keeps the untouched projection times view so reset() can restore it.
         */
        public class MyVideoGLRender implements Renderer {
            private int mWindowWidth;
            private int mWindowHeight;
            private float[] mViewMatrix = new float[16];
            private float[] mProjectMatrix = new float[16];
            private float[] mMVPMatrixFbo = new float[16];
            private float[] mMVPMatrix = new float[16];
            private float mTranslateX = 0;
            private float mTranslateY = 0;
            private boolean mIsTranslate = false;

            private float mScaleX;
            private float mScaleY;
            private boolean mIsScale = false;
            /**
             * Forces the "changed" flag on the first draw after each surface create or resize.
             */
            private boolean isFirstDrawFrame = true;
            private boolean mIs3dFullScreen = false;
            private boolean is3D = false;

            /**
             * Each quad is four (x, y) corners in normalized device coordinates: the left eye
             * spans x -1..0 and the right eye spans 0..1. set3D overwrites these arrays in place.
             */
            float sPosLeft[] = {
                    -1f, 1f, -1f, -1f,
                    0f, 1f, 0f, -1f,
            };
            float sPosRight[] = {
                    0f, 1f, 0f, -1f,
                    1f, 1f, 1f, -1f,
            };
            /**
             * Running totals of all pan and zoom steps; only the scale totals limit anything, and
             * reset() restores both totals to identity.
             */
            private float finalTranslateX = 0;
            private float finalTranslateY = 0;
            private float finalScaleX = 1;
            private float finalScaleY = 1;

            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {

                // Every new surface sends the default full-height quads with the non-split value
                // 0.
                RTVideoLive.onSurfaceCreate();
                RTVideoLive.set3D(0, sPosRight, sPosLeft);
                isFirstDrawFrame = true;
            }

            public MyVideoGLRender() {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                mWindowWidth = width;
                mWindowHeight = height;
                isFirstDrawFrame = true;

                finalScaleX = 1;
                finalScaleY = 1;
                finalTranslateX = 0;
                finalTranslateY = 0;

                // For portrait the vertical range widens to plus or minus the aspect ratio; for
                // example, 1080x1920 gives 1.778, so y spans -1.778..1.778 while x stays -1..1.
                float outputRatio = (width > height) ? (float) width / (float) height : (float) height / (float) width;
                if (width > height) {
                    Matrix.orthoM(mProjectMatrix, 0, -1f, 1f, -1f, 1f, 0f, 5f);
                } else {
                    Matrix.orthoM(mProjectMatrix, 0, -1f, 1f, -outputRatio, outputRatio, 0f, 5f);
                }
                // Camera at z=5 looking at the origin with +Y up, which puts the z=0 picture at
                // the far edge of the 0..5 depth range.
                Matrix.setLookAtM(mViewMatrix, 0, 0f, 0f, 5f, 0f, 0f, 0f, 0f, 1f, 0f);
                Matrix.multiplyMM(mMVPMatrix, 0, mProjectMatrix, 0, mViewMatrix, 0);
                Matrix.multiplyMM(mMVPMatrixFbo, 0, mProjectMatrix, 0, mViewMatrix, 0);


                RTVideoLive.onSurfaceChange(width, height);

            }

            @Override
            public void onDrawFrame(GL10 gl) {
                // The second argument is 1 on the first frame and while a pan or zoom gesture is
                // active, and 0 otherwise.
                if (!mIsTranslate && !mIsScale && !isFirstDrawFrame) {
                    RTVideoLive.onDrawFrame(mMVPMatrix, 0);
                } else {
                    isFirstDrawFrame = false;
                    RTVideoLive.onDrawFrame(mMVPMatrix, 1);
                }
            }

            /**
             * Converts the pixel delta to a fraction of the window and caps each step at 0.02. For
             * example, a 60 px move on a 1080 px wide window gives 0.056, which is cut to 0.02.
             * Pan is ignored in split mode.
             */
            public void move(float translateX, float translateY) {
                if (is3D) {
                    return;
                }
                mTranslateX = translateX / mWindowWidth;
                mTranslateY = translateY / mWindowHeight;
                if (mTranslateX > 0.02) {
                    mTranslateX = 0.02f;
                }
                if (mTranslateX < -0.02) {
                    mTranslateX = -0.02f;
                }
                if (mTranslateY > 0.02) {
                    mTranslateY = 0.02f;
                }
                if (mTranslateY < -0.02) {
                    mTranslateY = -0.02f;
                }

                finalTranslateX += mTranslateX;
                finalTranslateY += mTranslateY;

                // translateM adds onto the current matrix, so the pan builds up across moves and
                // gestures.
                Matrix.translateM(mMVPMatrix, 0, mTranslateX, mTranslateY, 0.0f);
                mIsTranslate = true;
            }

            public void cleanTranslate() {
                mTranslateX = 0.0f;
                mTranslateY = 0.0f;
                mIsTranslate = false;
                Log.d("test", "finalTranslateX =" + finalTranslateX + "   finalTranslateY=" + finalTranslateY);
            }

            /**
             * The factor is 1 plus the delta divided by the width, capped at 1.02 per step; for
             * example, +10 px on 1000 px gives 1.01. A step that would take finalScaleX above 3 or
             * below 0.4 is undone in the totals and not applied to the matrix.
             */
            public void scale(float spreadX, float spreadY) {
                if (is3D) {
                    return;
                }
                mScaleX = spreadX / mWindowWidth + 1f;
                mScaleY = spreadY / mWindowHeight + 1f;
                if (mScaleX > 1.02) {
                    mScaleX = 1.02f;
                }
                if (mScaleY > 1.02) {
                    mScaleY = 1.02f;
                }
                mIsScale = true;
                finalScaleX += (mScaleX - 1f);
                finalScaleY += (mScaleX - 1f);
                if (finalScaleX > 3f) {
                    finalScaleX -= (mScaleX - 1f);
                    finalScaleY -= (mScaleX - 1f);
                } else if (finalScaleX < 0.4f) {
                    finalScaleX -= (mScaleX - 1f);
                    finalScaleY -= (mScaleX - 1f);
                } else {
                    Matrix.scaleM(mMVPMatrix, 0, mScaleX, mScaleX, 0.0f);
                }
            }

            public void cleanScale() {
                mScaleX = 1f;
                mScaleY = 1f;
                mIsScale = false;
                Log.d("test", "finalScaleX =" + finalScaleX + "   finalScaleY=" + finalScaleY);
            }

            /**
             * Copies the pristine matrix from onSurfaceChanged back, discarding all pan and zoom;
             * running it before the first resize copies zeros.
             */
            public void reset() {

                finalTranslateX = 0;
                finalTranslateY = 0;
                finalScaleX = 1;
                finalScaleY = 1;

                for (int i = 0; i < 16; i++) {
                    mMVPMatrix[i] = mMVPMatrixFbo[i];
                }
            }

            /**
             * Split mode turns pan and zoom off and always resets the view. Full-screen split
             * gives each eye the full height; the other layout limits both eye quads to y
             * -0.47..0.47. The arrays are then sent with 1 (split) or 0.
             */
            public void set3D(boolean mIsSplitScreen, boolean mIs3dFullScreen) {
                is3D = mIsSplitScreen;
                reset();
                if (is3D) {
                    if (mIs3dFullScreen) {
                        float tempLeft[] = {
                                -1f, 1f, -1f, -1f,
                                0f, 1f, 0f, -1f,
                        };
                        float tempRight[] = {
                                0f, 1f, 0f, -1f,
                                1f, 1f, 1f, -1f,
                        };
                        for (int i = 0; i < 8; i++) {
                            sPosLeft[i] = tempLeft[i];
                            sPosRight[i] = tempRight[i];
                        }
                    } else {
                        DisplayMetrics dm = new DisplayMetrics();
                        livePlayView.getMyWindowManager().getDefaultDisplay().getMetrics(dm);
                        mScreenWidth = dm.widthPixels;
                        mScreenHeight = dm.heightPixels;
                        float scaleSize = (mScreenWidth / 2) / 16 * 9 * 1.0f / (mScreenWidth / 2);
                        Log.v("test", "scale Size =" + scaleSize);


                        float tempLeft[] = {
                                -1f, 0.47f, -1f, -0.47f,
                                0f, 0.47f, 0f, -0.47f,
                        };
                        float tempRight[] = {
                                0f, 0.47f, 0f, -0.47f,
                                1f, 0.47f, 1f, -0.47f,
                        };
                        for (int i = 0; i < 8; i++) {
                            sPosLeft[i] = tempLeft[i];
                            sPosRight[i] = tempRight[i];
                        }
                    }
                    RTVideoLive.set3D(1, sPosRight, sPosLeft);
                } else {
                    RTVideoLive.set3D(0, sPosRight, sPosLeft);
                }
            }
        }
    }

}
