/*
 * Displays decoded YUV video frames in an OpenGL ES 2.0 surface by handing each frame to an
 * OpenGLRender and redrawing only on demand. The constructor installs the renderer, and Start then
 * switches to on-demand rendering. DrawYUV stores each frame and starts a Timer whose ticks reach
 * the Handler as message 1, which calls requestRender until Stop cancels the timer. DrawYUV also
 * sets isPlaying, which gates touch handling: one finger pans and two fingers pinch-zoom through
 * the renderer, and a short tap is reported to an OnSingleTouchListener. Snapshots and recording
 * go through the renderer, the native SDK or files written under external storage.
 */
package com.example.valtalia.network;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.example.valtalia.event.MyEvent;
import com.example.valtalia.other.SDcardUtil;
import com.example.valtalia.other.SharedPrefHelper;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import renvirex.sdk.p2ptransdk;

public class OpenGLDrawer extends GLSurfaceView implements
                            SurfaceHolder.Callback,
                            View.OnTouchListener,
                            GestureDetector.OnGestureListener {
    /**
     * downP holds the ACTION_DOWN position and curP the latest event position; ACTION_UP compares
     * them to detect a tap.
     */
    PointF downP = new PointF();
    PointF curP = new PointF();
    OnSingleTouchListener onSingleTouchListener;

    private int mScreenWidth, mScreenHeight;
    private int mWidth;
    private int mHeight;
    private String mDeviceType;
    private String uuid;
    private boolean m_bCapture = false;
    private boolean isSaveBmp = false;

    private Bitmap mBitmap;
    private Context mContext;
    private String fileName;
    private String bitName;
    private final int MSG_CHECK_IS_PLAYING = 2;
    SharedPrefHelper spfs;
    private boolean isReconnect = false;
    private boolean isSendPlayState = false;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so timer ticks from
     * the Timer thread are handled there rather than on the Timer thread.
     */
    Handler m_msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    HandleTimer();
                    // A non-null frame in DrawYUV clears isSendPlayState, so the first tick after
                    // any new frame posts the playing event again and then sets the flag.
                    if (isPlaying && !isSendPlayState) {
                        MyEvent event = new MyEvent("com.auvilink.playing");
                        EventBus.getDefault().post(event);
                        isSendPlayState = true;
                    }
                    break;
                case MSG_CHECK_IS_PLAYING:
                    nowTime = SystemClock.uptimeMillis();
                    // Sets isReconnect once more than 3000 ms of uptime have passed since
                    // startTime while a uuid is set and video is playing; the flag then stays set.
                    if (nowTime - startTime > 3000 && !TextUtils.isEmpty(uuid) && isPlaying) {
                        if (!isReconnect) {
                        }
                        isReconnect = true;
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public int getmScreenWidth() {
        return mScreenWidth;
    }

    public void setmScreenWidth(int mScreenWidth) {
        this.mScreenWidth = mScreenWidth;
    }

    public int getmScreenHeight() {
        return mScreenHeight;
    }

    public void setmScreenHeight(int mScreenHeight) {
        this.mScreenHeight = mScreenHeight;
    }

    public int getmWidth() {
        return mWidth;
    }

    public void setmWidth(int mWidth) {
        this.mWidth = mWidth;
    }

    public int getmHeight() {
        return mHeight;
    }

    public void setmHeight(int mHeight) {
        this.mHeight = mHeight;
    }

    public boolean isSendPlayState() {
        return isSendPlayState;
    }

    public void setSendPlayState(boolean sendPlayState) {
        isSendPlayState = sendPlayState;
    }

    public interface OnSingleTouchListener {
        void onSingleTouch();
    }

    Timer m_timer = null;
    TimerTask m_task = null;
    private boolean isPlaying = false;
    long startTime = 0, nowTime = 0;

    /**
     * index is passed to the renderer. The renderer must be set here, before Start calls
     * setRenderMode, because GLSurfaceView requires setRenderer to come first.
     */
    public OpenGLDrawer(Context context, int index) {
        super(context);
        System.gc();
        mContext = context;
        m_GestureDetector =  new GestureDetector(this);
        setOnTouchListener(this);
        this.setLongClickable(true);
        setEGLContextClientVersion(2);
        m_render = new OpenGLRender(0, context, index);
        setRenderer(m_render);
    }

    public int Start() {
        // RENDERMODE_WHEN_DIRTY draws only when requestRender is called, so frames appear only
        // while the timer is running.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        return 0;
    }

    /**
     * Cancelling the timer stops the redraw ticks; a later DrawYUV creates a new timer because
     * m_timer is null again.
     */
    public int Stop() {
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
            m_task = null;
        }
        return 0;
    }

    int HandleTimer() {
        // A tick that is already queued can arrive after Stop; the null check makes it skip the
        // redraw.
        if (m_timer == null) return 0;
        requestRender();
        return 0;
    }
    private float m_origDist = 0.0f;
    private PointF m_StartPoint = new PointF();
    // 0 = idle, 1 = dragging with one finger, 2 = pinch zoom
    private int m_pinchedMode = 0;

    public void setDeviceType(String deviceType) {
        this.mDeviceType = deviceType;
    }
    private GestureDetector m_GestureDetector = null;
    private OpenGLRender m_render = null;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isSaveBmp() {
        return isSaveBmp;
    }

    /**
     * The flag is reset before returning, so isSaveBmp reads true only during this call.
     */
    public void setSaveBmp(boolean saveBmp) {
        isSaveBmp = saveBmp;
        if (isSaveBmp) {
            m_render.saveImg(uuid);
        }
        isSaveBmp = false;
    }

    public boolean isM_bCapture() {
        return m_bCapture;
    }

    public void setM_bCapture(boolean m_bCapture) {
        this.m_bCapture = m_bCapture;
        // A capture runs only when both names are non-empty; fileName "snap" and bitName "cam1"
        // give directory "/snap/", name "cam1" and type ".jpg".
        if (m_bCapture && !TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(bitName)) {
            m_render.imageShort("/" + fileName + "/", bitName, ".jpg");
        }
    }

    public void shortBitName(int num) {
        m_render.imageShortNum(num);
    }

    public boolean isShortBmp() {
        return m_render.isShortBmp;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getBitName() {
        return bitName;
    }

    public void setBitName(String bitName) {
        this.bitName = bitName;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public int DrawYUV(byte[] yuv, int iWidth, int iHeight, int iLen) {
        // A null frame does not mark playback, but it still starts the timer and is still passed
        // to SetYUV.
        if (yuv != null) {
            isPlaying = true;
            setSendPlayState(false);
        }
        // Start a 60 ms timer that triggers rendering through the handler
        if (m_timer == null) {
            m_timer = new Timer();
            m_task = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    m_msgHandler.sendMessage(message);
                }
            };
            // The first tick fires after 60 ms and then every 60 ms, about 16.7 redraw requests
            // per second.
            m_timer.schedule(m_task, 60, 60);
        }
        m_render.SetYUV(yuv, iWidth, iHeight);
        return 0;
    }

    public int DrawRGB(int[] rgb, int iWidth, int iHeight) {
        return 0;
    }

    public void startVideo() {
        String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AuviLink/";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The file name is the current time in whole seconds; for example, 12345678 ms gives
        // "12345".
        String path = dirPath + System.currentTimeMillis()/1000;
        p2ptransdk.AVIOpen(path);
    }

    public View GetView() {
        return this;
    }

    /**
     * Measures with unspecified specs, then lays the view out at a fixed 640x480 before reading
     * its drawing cache, so the layout size ignores the measured size.
     */
    public static Bitmap convertViewToBitmap(View view){
        view.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED),View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 640, 480);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();

        return bitmap;
    }

    /**
     * This writes the renderer's newest frame; before the first frame, or on any I/O failure, the
     * error is printed and no success broadcast is sent.
     */
    public void imageShort(String path, String name, String type) {
        if(!SDcardUtil.isHasSdcard()){
            return;
        }
        // path is joined directly to the storage root and to name, so it must start and end with
        // "/", as setM_bCapture supplies.
        String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + path;
        File dir = new File(dirPath);
        String imgPath = dirPath + name + type;
        File file = new File(imgPath);
        FileOutputStream fileOutputStream;
        try {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            fileOutputStream = new FileOutputStream(file);
            mBitmap = m_render.getBitmap();
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            // The broadcast is sent only after the JPEG has been written and the stream closed.
            Intent intent = new Intent("com.auvilink.short.success");
            mContext.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While nothing is playing, no pan, zoom or tap handling runs.
        if (!isPlaying) {
            return super.onTouchEvent(event);
        }
        curP.x = event.getX();
        curP.y = event.getY();
        // The detector's return value is ignored, so its callbacks do not change what onTouch
        // returns.
        m_GestureDetector.onTouchEvent(event);
        int _event = event.getAction();

        // Masking with 0xff removes the pointer index, so the switch sees only the action kind.
        switch (_event &0x00ff )
        {
            case MotionEvent.ACTION_DOWN:
                downP.x = event.getX();
                downP.y = event.getY();
                m_pinchedMode = 1;
                m_StartPoint.set(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_POINTER_DOWN: {
                float fSpacing = Spacing(event);
                // Fingers 10 px apart or less leave the mode unchanged, so a one-finger drag keeps
                // panning.
                if (fSpacing <= 10) break;

                m_pinchedMode = 2;
                m_origDist = fSpacing;
                return true;
            }

            case MotionEvent.ACTION_MOVE:
                if (m_pinchedMode == 1) {
                    PointF now_point = new PointF();
                    now_point.set(event.getX(), event.getY());
                    // The offsets are truncated per move and the start point is then replaced, so
                    // each move sends only the step since the last one: (100.7, 50) to (110.2, 55)
                    // gives (10, 5).
                    int iXOffset = (int)now_point.x - (int)m_StartPoint.x;
                    int iYOffset = (int)now_point.y - (int)m_StartPoint.y;
                    m_StartPoint = now_point;
                    m_render.AddCenterOffset(iXOffset, iYOffset);
                    return true;
                }

                if (m_pinchedMode != 2) return true;

                // Spacing and Center read pointer index 1, so a single remaining pointer must
                // return here.
                if (event.getPointerCount() == 1) return true;

                float fDistance = Spacing(event);
                PointF aPt = Center(event);

                // The ratio is taken against the previous move's spacing, so the scale is applied
                // step by step: 200 px growing to 220 px gives 1.1.
                float fScale = fDistance / m_origDist;
                m_origDist = fDistance;
                m_render.AddScale(fScale, aPt);
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends both pan and zoom; the remaining finger does not pan
                // until a new ACTION_DOWN.
                m_pinchedMode = 0;
                break;

            case MotionEvent.ACTION_UP:
                // A release within 50 px of the down point on both axes counts as a tap and skips
                // default touch handling.
                if ((Math.abs(downP.x - curP.x) < 50 && Math.abs(downP.y - curP.y) < 50)) {
                    this.onSingleTouch();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returns the midpoint of the first two pointers; the event must hold at least two pointers.
     */
    private PointF Center(MotionEvent event) {
        PointF point = new PointF();
        point.x = (event.getX(0) + event.getX(1)) / 2.0f;
        point.y = (event.getY(0) + event.getY(1)) / 2.0f;

        return point;
    }

    /**
     * Returns the Euclidean distance between the first two pointers: (0, 0) and (30, 40) give 50.
     */
    private float Spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);

        return (float)Math.sqrt(x * x + y * y);
    }

    PointF currentFirstP = new PointF(0f, 0f);
    PointF currentCenterP = new PointF(0f, 0f);
    /**
     * Adds the offset to a stored position and clamps it before moving the view. With a screen
     * height of 1080 and a view height of 1500, y stays within [-420, 0]. x is capped at 0 first
     * and then raised to at least mWidth - mScreenWidth, so the later check wins when the two
     * bounds conflict.
     */
    private void changeSurfaceSize(int offsetX, int offsetY) {
        ViewGroup.LayoutParams param = this.getLayoutParams();
        param.width = mWidth;
        param.height = mHeight;

        currentFirstP.x += offsetX;
        currentFirstP.y += offsetY;
        Log.d("OpenGLDrawer", "offsetY" + offsetY);
        Log.d("OpenGLDrawer", "currentFirstP.y:" + currentFirstP.y);
        Log.d("OpenGLDrawer", "mHeight - mScreenHeight=" + (mHeight - mScreenHeight));

        if (currentFirstP.y < mScreenHeight - mHeight) {
            currentFirstP.y = mScreenHeight - mHeight;
        }
        if (currentFirstP.y > 0) {
            currentFirstP.y = 0;
        }
        if (currentFirstP.x > 0) {
            currentFirstP.x = 0;
        }
        if (currentFirstP.x < mWidth - mScreenWidth) {
            currentFirstP.x = mWidth - mScreenWidth;
        }
        setX(currentFirstP.x);
        setY(currentFirstP.y);
        setLayoutParams(param);
    }

    public void onSingleTouch() {
        // With no listener set, a tap is consumed and does nothing.
        if (onSingleTouchListener != null) {
            onSingleTouchListener.onSingleTouch();
        }
    }

    public void setOnSingleTouchListener(OnSingleTouchListener onSingleTouchListener) {
        this.onSingleTouchListener = onSingleTouchListener;
    }

    public void set3Dmode(boolean is3D) {
        m_render.set3Dmode(is3D);
    }
}
