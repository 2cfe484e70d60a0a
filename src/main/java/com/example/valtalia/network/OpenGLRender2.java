/*
 * Draws planar YUV 4:2:0 video frames with OpenGL ES 2.0 on a GLSurfaceView and saves JPEG
 * snapshots of the last drawn frame. A caller hands frames in through SetYUV, which copies each
 * into a pending buffer. On each onDrawFrame the GL thread moves that frame into a used buffer,
 * uploads its Y, U and V planes as three luminance textures, and a fragment shader converts them
 * to RGB. AddScale and AddCenterOffset keep a zoom factor and a pan offset, which AdjustRect turns
 * into the viewport that Zoom sets. The frame buffers are static, so instances with the same
 * renderIndex share pixels, and the snapshot methods read the used buffer on worker threads.
 */
package com.example.valtalia.network;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;

import com.example.valtalia.event.MyEvent;
import com.example.valtalia.other.BitMapUtils;
import com.example.valtalia.other.HttpDeviceImageBean;
import com.example.valtalia.other.SDcardUtil;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLRender2 implements GLSurfaceView.Renderer {
    /**
     * Set true while imageShortNum is grabbing or saving a burst. It is cleared on each early
     * return and when the worker thread finishes saving.
     */
    public boolean isShortBmp = false;

    /**
     * Shader program built in onSurfaceCreated; stays 0 if linking fails.
     */
    private int m_program=0;
    /**
     * Texture names for the Y, U and V planes, bound to units 0, 1 and 2 in RenderYUV and created
     * in onSurfaceChanged.
     */
    private int m_textureY;
    private int m_textureU;
    private int m_textureV;
    /**
     * Size of the frame waiting in the pending buffer; a width of 0 means the slot is empty and
     * SetYUV may fill it.
     */
    private int m_nWidth=0;
    private int m_nHeight=0;
    /**
     * Size of the frame in the used buffer, which is drawn and snapshotted. It stays 0 until the
     * first frame arrives and keeps its value between frames, so the last frame is redrawn.
     */
    private int m_nWidthUsed=0;
    private int m_nHeightUsed=0;
    /**
     * Frames drawn since m_nLastTime; reset to 0 once more than a second has passed.
     */
    private int m_nCount=0;
    private long m_nLastTime=0;
    /**
     * Direct staging buffer for one texture upload. There is one per buffer set, reused for every
     * plane.
     */
    private static ByteBuffer m_byteBuffer, m_byteBuffer2;
    private FloatBuffer m_bufSquareVertices;
    private FloatBuffer m_bufCoordVertices;
    /**
     * Pending frame, written by SetYUV under the lock.
     */
    private static byte[] m_yuv,m_yuv2;
    /**
     * Frame copied out by LoadYUV; the GL thread draws from it and the snapshot methods read it.
     */
    private static byte[] m_yuvUsed,m_yuvUsed2;
    /**
     * Surface size from onSurfaceChanged; this is the window rect that AdjustRect fits the video
     * into.
     */
    private int m_nWndWidth=0;
    private int m_nWndHeight=0;
    /**
     * Pan in pixels. x is added to the rect's left and right, while y is subtracted from its top
     * and bottom.
     */
    private int m_xCenterOffset=0;
    private int m_yCenterOffset=0;
    /**
     * Zoom factor, which AddScale keeps between 1 and m_CurrentMaxScale.
     */
    private float m_CurrentScale=1.0f;
    private float m_CurrentMaxScale=5.0f;
    /**
     * Picks the AdjustRect layout: 0 covers the window and crops, 1 fits the whole frame, and any
     * other value uses the full window.
     */
    private int m_nDispMode=0;
    private Context mContext;
    /**
     * Selects the buffer set: 1 uses the "2" buffers and any other value the first set. That set
     * must have been allocated by a constructor call with the matching from value.
     */
    public int renderIndex = 0;

    /**
     * Buffers are static and shared by every instance: from == 1 fills the "2" set, any other
     * value the first set. Each holds 1920*1080*3/2 bytes, so one 1080p I420 frame fits.
     */
    public OpenGLRender2(int nDispMode, Context context, int from) {
        if (from == 1) {
            if(m_byteBuffer2==null){
                m_byteBuffer2=ByteBuffer.allocateDirect(1920*1080*3/2);
            }
            if(m_yuv2==null){
                m_yuv2=new byte[1920*1080*3/2];
            }
            if(m_yuvUsed2==null){
                m_yuvUsed2=new byte[1920*1080*3/2];
            }
        } else {
            if(m_byteBuffer==null){
                m_byteBuffer=ByteBuffer.allocateDirect(1920*1080*3/2);
            }
            if(m_yuv==null){
                m_yuv=new byte[1920*1080*3/2];
            }
            if(m_yuvUsed==null){
                m_yuvUsed=new byte[1920*1080*3/2];
            }
        }
        m_nDispMode=nDispMode;
        mContext = context;
    }

    /**
     * Accepts a frame only when the last one has been taken by LoadYUV (m_nWidth back at 0);
     * frames that arrive earlier are dropped, not queued. The source must hold at least
     * nWidth*nHeight*3/2 bytes, and that count must fit in the 1920*1080*3/2 buffer.
     */
    public int SetYUV(byte[] yuv, int nWidth, int nHeight) {
        // Same lock as LoadYUV, so the GL thread never copies a frame while it is being written.
        synchronized (this) {
            if (m_nWidth <= 0) {
                int nSize = nWidth * nHeight;
                nSize = nSize * 3 / 2;
                if (renderIndex == 1) {
                    System.arraycopy(yuv, 0, m_yuv2, 0, nSize);
                } else {
                    System.arraycopy(yuv, 0, m_yuv, 0, nSize);
                }
                m_nWidth = nWidth;
                m_nHeight = nHeight;
            }
        }
        return 0;
    }
    /**
     * Back to scale 1 with no pan, the same state AddScale reaches when the scale drops below 1.
     */
    public int Reset(){
        m_CurrentScale=1.0f;
        m_xCenterOffset=0;
        m_yCenterOffset=0;
        return 0;
    }
    /**
     * Pans by (xAdd, yAdd), but first computes where the moved video rect would land and trims the
     * move so no gap opens at an edge. Example: with a window 1000 wide, mode 1, scale 2 and
     * offset 0, left sits at -166. An xAdd of 200 would put left at 34, so xAdd becomes 166 and
     * left lands exactly on 0. Before any frame is drawn the used sizes are 0 and the move is
     * applied unchecked.
     */
    public int AddCenterOffset(int xAdd,int yAdd){
        if((m_nWidthUsed>0)&&(m_nHeightUsed>0)) {
            Rect rect = AdjustRect(
                    new Rect(0, 0, m_nWndWidth,m_nWndHeight),
                    m_nWidthUsed, m_nHeightUsed,
                    m_CurrentScale,
                    m_xCenterOffset+xAdd,m_yCenterOffset+yAdd);
            // keep the video edges from moving inside the window
            if(rect.left>0)
                xAdd-=rect.left;
            if(rect.right<m_nWndWidth)
                xAdd+=m_nWndWidth-rect.right;
            // Y runs the other way: a larger yCenterOffset moves the rect up. So a gap at the
            // bottom is closed by lowering yAdd, and a gap at the top by raising it.
            if(rect.bottom<m_nWndHeight)
                yAdd-=m_nWndHeight-rect.bottom;
            if(rect.top>0)
                yAdd+=rect.top;
        }
        m_xCenterOffset+=xAdd;
        m_yCenterOffset+=yAdd;
        return 0;

    }

    /**
     * Multiplies the scale and shifts the pan so ptCurCenter stays over the same video pixel.
     * Example: window 1000 wide, scale going from 1 to 2, point x 750, offset 0. Then old.x is 250
     * and now.x is 500, so the offset becomes -250, and the point that scaling pushed to 1000 is
     * pulled back to 750.
     */
    public int AddScale(float addScale,PointF ptCurCenter){
        float prevScale=m_CurrentScale;

        m_CurrentScale *= addScale;
        // Scales above the cap are clamped, and the offset shift below then uses the clamped
        // ratio.
        if (m_CurrentScale > m_CurrentMaxScale) m_CurrentScale = m_CurrentMaxScale;
        // Zooming out past 1 snaps back to the unpanned full view and skips the point math.
        if(m_CurrentScale<1.0f){
            m_CurrentScale=1.0f;
            m_xCenterOffset=0;
            m_yCenterOffset=0;
            return 0;
        }
        PointF old=new PointF ();
        old.x=(ptCurCenter.x-m_xCenterOffset)-m_nWndWidth/2;
        old.y=(ptCurCenter.y-m_yCenterOffset)-m_nWndHeight/2;

        PointF now=new PointF();
        now.x=old.x*m_CurrentScale/prevScale;
        now.y=old.y*m_CurrentScale/prevScale;

        float offsetCenterX = (old.x-now.x);
        float offsetCenterY = (old.y-now.y);

        offsetCenterX += m_xCenterOffset;
        offsetCenterY += m_yCenterOffset;

        // Truncates toward zero; the pan is not checked against the window edges here.
        m_xCenterOffset = (int)offsetCenterX;
        m_yCenterOffset = (int)offsetCenterY;
        return 0;
    }

    /**
     * Moves the pending frame into the used buffer on the GL thread and empties the slot by
     * zeroing m_nWidth, which lets SetYUV accept the next frame. When no new frame is waiting it
     * does nothing, and the previous used frame stays.
     */
    private void LoadYUV() {
        synchronized (this) {
            if (m_nWidth > 0) {
                int nSize = m_nWidth * m_nHeight;
                nSize = nSize * 3 / 2;
                if (renderIndex == 1) {
                    System.arraycopy(m_yuv2, 0, m_yuvUsed2, 0, nSize);
                } else {
                    System.arraycopy(m_yuv, 0, m_yuvUsed, 0, nSize);
                }
                m_nWidthUsed = m_nWidth;
                m_nHeightUsed = m_nHeight;
                m_nWidth = 0;
                m_nHeight = 0;
            }
        }
    }

    /**
     * Draws only once a frame has been loaded; until then nothing is drawn. Zoom runs after each
     * draw to set the viewport from the current scale and pan.
     */
    public void onDrawFrame(GL10 gl) {
        LoadYUV();
        if (renderIndex == 1) {
            if((m_yuvUsed2==null)||(m_nWidthUsed==0)||(m_nHeightUsed==0)){}
            else {
                // Frame counter per interval: it restarts whenever more than a second has passed
                // since m_nLastTime.
                long nCur = System.currentTimeMillis();
                if ((nCur - m_nLastTime) > 1000) {
                    m_nCount = 0;
                    m_nLastTime = nCur;
                } else {
                    m_nCount += 1;
                }

                RenderYUV(m_yuvUsed2, m_nWidthUsed, m_nHeightUsed);
                Zoom(gl);
            }
        } else {
            if((m_yuvUsed==null)||(m_nWidthUsed==0)||(m_nHeightUsed==0)){}
            else {
                long nCur = System.currentTimeMillis();
                if ((nCur - m_nLastTime) > 1000) {
                    m_nCount = 0;
                    m_nLastTime = nCur;
                } else {
                    m_nCount += 1;
                }
                RenderYUV(m_yuvUsed, m_nWidthUsed, m_nHeightUsed);
                Zoom(gl);
            }
        }


    }

    /**
     * Record of the last image saved by saveImg. It is replaced on each call and read by the
     * thread that call starts.
     */
    private HttpDeviceImageBean deviceImageBean;
    /**
     * Writes the newest used frame (from the buffer set renderIndex picks) as a JPEG on a new
     * thread. The success event is posted only when fileType is not empty. The
     * gallery scan runs even if writing failed. new Handler() needs a Looper on the calling
     * thread.
     */
    public void imageShort(final String url, final String picName, final String fileType) {
        if (!SDcardUtil.isHasSdcard()) {
            return;
        }

        // Nothing is written until a frame has been drawn.
        if ((yuvUsed() == null) || (m_nWidthUsed == 0) || (m_nHeightUsed == 0)) {}
        else {
            Handler handler = new Handler();
            new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads the used buffer without the lock, so the GL thread can overwrite it while
                // it is being converted.
                Bitmap bitmap = getBitmap();
                // url is joined directly to the storage root and to picName, so it needs leading
                // and trailing separators, as in saveImg's argument.
                String filePathStr = Environment.getExternalStorageDirectory().getAbsolutePath() + url;
                File fileDir = new File(filePathStr);
                String picPathStr = filePathStr + picName + fileType;
                File picPath = new File(picPathStr);
                try {
                    if (!fileDir.exists()) {
                        fileDir.mkdirs();
                    }
                    if (!picPath.exists()) {
                        picPath.createNewFile();
                    }
                    FileOutputStream fos = new FileOutputStream(picPath);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                    fos.flush();
                    fos.close();

                    // saveImg passes an empty fileType, so its file has no extension and posts no
                    // event.
                    if (!TextUtils.isEmpty(fileType)) {
                        MyEvent event = new MyEvent("com.auvilink.short.success");
                        EventBus.getDefault().post(event);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 通知图库更新
                Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.parse("file://" + fileDir));
                // Asks the media scanner to scan the directory, not the single file.
                mContext.sendBroadcast(scannerIntent);
            }
        }).start();}
    }

    /**
     * The newest used frame, from the buffer set renderIndex picks, as a bitmap.
     */
    public Bitmap getBitmap() {
        return BitMapUtils.createMyBitmap(yuvUsed(), m_nWidthUsed, m_nHeightUsed);
    }

    /**
     * The used-frame buffer of the set renderIndex picks.
     */
    private byte[] yuvUsed() {
        return renderIndex == 1 ? m_yuvUsed2 : m_yuvUsed;
    }

    /**
     * Captures num snapshots of the used frame about 200 ms apart on a worker thread, then saves
     * them all at once. The Handler binds to the calling thread's Looper, and saveBmpsToLoca later
     * posts the success event and the gallery scan there.
     */
    public void imageShortNum(final int num) {
        isShortBmp = true;
        if (!SDcardUtil.isHasSdcard()) {
            isShortBmp = false;
            return;
        }
        if ((yuvUsed() == null) || (m_nWidthUsed == 0) || (m_nHeightUsed == 0)) {
            isShortBmp = false;
            return;
        } else {
            final Handler handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bmps[] = new Bitmap[num];
                    String picName[] = new String[num];
                    for (int i = 0; i < num; i++) {
                        // Each pass converts whatever frame is in the used buffer at that moment.
                        // If no new frame arrived during the 200 ms, consecutive images are the
                        // same.
                        bmps[i] = getBitmap();

                        Time t=new Time();
                        t.setToNow();
                        // The name joins the time fields without padding, with the month made
                        // 1-based, followed by the loop index i.
                        picName[i] = ""+t.year+(t.month+1)+t.monthDay+t.hour+t.minute+t.second+i;
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    saveBmpsToLoca(bmps, picName, handler);
                    isShortBmp = false;
                }
            }).start();
        }
    }


    /**
     * Writes each bitmap as a quality-100 JPEG named content[i] plus .jpg in a fixed directory
     * under external storage. The first failure stops the loop, and the later bitmaps are skipped.
     * The event and the gallery scan are then posted to handler whether or not every write
     * succeeded.
     */
    public void saveBmpsToLoca(Bitmap bmps[], String content[], final Handler handler) {
        String url = "/drone/";
        String filePathStr = Environment.getExternalStorageDirectory().getAbsolutePath() + url;
        final File fileDir = new File(filePathStr);

        for (int i = 0; i < bmps.length; i++) {
            String picPathStr = filePathStr + content[i] + ".jpg";
            File picPath = new File(picPathStr);
            try {
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
                if (!picPath.exists()) {
                    picPath.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(picPath);
                bmps[i].compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();

            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }

        handler.post(new Runnable() {
            public void run() {
                // The literal is never empty, so the success event is posted on every call.
                if (!TextUtils.isEmpty(".jpg")) {
                    MyEvent event = new MyEvent("com.auvilink.short.success");
                    EventBus.getDefault().post(event);
                }
                // 通知图库更新
                Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.parse("file://" + fileDir));
                mContext.sendBroadcast(scannerIntent);
            }
        });

    }


    /**
     * Saves the current frame as the device's last image, but only when
     * CameraManager.getCameraItem returns an item for devId. It converts one bitmap only to check
     * that conversion succeeds. imageShort then writes a fresh conversion asynchronously to the
     * LastBmp directory, named devId with no extension, and the path is recorded in
     * deviceImageBean.
     */
    public void saveImg(String devId) {
        if (TextUtils.isEmpty(devId)) {
            return;
        }
        if (CameraManager.getCameraItem(devId) != null) {
            if (renderIndex == 1) {
                if ((m_yuvUsed2 == null) || (m_nWidthUsed == 0) || (m_nHeightUsed == 0)) {
                } else {
                    Bitmap bmpTest = BitMapUtils.createMyBitmap(m_yuvUsed2, m_nWidthUsed, m_nHeightUsed);
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    if (bmpTest == null) {
                        return;
                    }
                    // The empty fileType makes the path below match the file imageShort writes,
                    // and no success event is posted.
                    imageShort("/AuviLink/LastBmp/", devId,"");
                    String imageUrl = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AuviLink/LastBmp/" + devId;
                    deviceImageBean = new HttpDeviceImageBean();
                    deviceImageBean.setDeviceId(devId);
                    deviceImageBean.setImageUrl(imageUrl);
                    // The record update runs on its own thread and can start before imageShort's
                    // file is written.
                    new Thread() {
                        @Override
                        public void run() {
                            updateLastImgDB(deviceImageBean);
                        }
                    }.start();
                }
            } else {
                // Same steps as above, for the first buffer set.
                if ((m_yuvUsed == null) || (m_nWidthUsed == 0) || (m_nHeightUsed == 0)) {
                } else {
                    Bitmap bmpTest = BitMapUtils.createMyBitmap(m_yuvUsed, m_nWidthUsed, m_nHeightUsed);
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    if (bmpTest == null) {

                        return;
                    }
                    imageShort("/AuviLink/LastBmp/", devId,"");
                    String imageUrl = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AuviLink/LastBmp/" + devId;
                    deviceImageBean = new HttpDeviceImageBean();
                    deviceImageBean.setDeviceId(devId);
                    deviceImageBean.setImageUrl(imageUrl);
                    new Thread() {
                        @Override
                        public void run() {
                            updateLastImgDB(deviceImageBean);
                        }
                    }.start();
                }
            }
        }
    }

    private void updateLastImgDB(HttpDeviceImageBean deviceImageBean){
    }

    /**
     * Runs when the surface size changes. It makes the three plane textures and the vertex buffers
     * and stores the window size that AdjustRect uses. Zoom replaces the empty viewport set here
     * on each drawn frame.
     */
    public void onSurfaceChanged(GL10 gl, int nWidth, int nHeight) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        m_textureY = textures[0];
        GLES20.glGenTextures(1, textures, 0);
        m_textureU = textures[0];
        GLES20.glGenTextures(1, textures, 0);
        m_textureV = textures[0];
        m_bufSquareVertices = makeFloatBuffer(m_squareVertices);
        m_bufCoordVertices = makeFloatBuffer(m_coordVertices);

        gl.glViewport(0, 0, 0, 0);
        m_nWndWidth=nWidth;
        m_nWndHeight=nHeight;
    }

    /**
     * Builds the YUV-to-RGB program on the GL thread. It must run before the first draw, since
     * RenderYUV uses m_program.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        String vertexShader =
                "attribute vec4 position;" +
                        "attribute vec2 TexCoordIn;" +
                        "varying vec2 TexCoordOut;" +
                        "void main(void) {" +
                        "gl_Position = position;" +
                        "TexCoordOut = TexCoordIn;" +
                        "}";
        // Each sampler reads a luminance texture, so .r is the plane byte scaled to 0..1. U and V
        // are shifted by 0.5 to center them at zero before the fixed matrix turns YUV into RGB;
        // GLSL fills a mat3 column by column.
        String fragmentShader =
                "varying lowp vec2 TexCoordOut;" +
                        "uniform sampler2D SamplerY;" +
                        "uniform sampler2D SamplerU;" +
                        "uniform sampler2D SamplerV;" +

                        "void main(void) {" +
                        "mediump vec3 yuv;" +
                        "lowp vec3 rgb;" +
                        "yuv.x = texture2D(SamplerY, TexCoordOut).r;" +
                        "yuv.y = (texture2D(SamplerU, TexCoordOut).r - 0.5);" +
                        "yuv.z = (texture2D(SamplerV, TexCoordOut).r - 0.5);" +
                        "rgb = mat3( 1,       1,         1," +
                        "0,       -0.39465,  2.03211," +
                        "1.13983, -0.58060,  0) * yuv;" +
                        "gl_FragColor = vec4(rgb, 1);" +
                        "}";
        m_program = CreateProgram(vertexShader, fragmentShader);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }


    /**
     * Sets the viewport to the scaled, panned video rect. GL counts the viewport y from the bottom
     * of the surface, and rect.top is passed as that y. Parts of the rect outside the window are
     * cut off, which is how zooming crops.
     */
    private void Zoom(GL10 gl){
        Rect rect = AdjustRect(
                new Rect(0, 0, m_nWndWidth,m_nWndHeight),
                m_nWidthUsed, m_nHeightUsed,
                m_CurrentScale,
                m_xCenterOffset,m_yCenterOffset);
        gl.glViewport(rect.left, rect.top
                , rect.width(), rect.height());
    }

    /**
     * Direct buffer in native byte order, as GL needs for client arrays. The position is reset to
     * 0 so GL reads from the first float.
     */
    private FloatBuffer makeFloatBuffer(float[] arr) {
        ByteBuffer bb = ByteBuffer.allocateDirect(arr.length*4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(arr);
        fb.position(0);
        return fb;
    }

    /**
     * Quad covering all of clip space, ordered for GL_TRIANGLE_STRIP: bottom-left, bottom-right,
     * top-left, top-right.
     */
    final float [] m_squareVertices = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f,  1.0f,
            1.0f,  1.0f, };
    /**
     * Texture coordinates for those corners with v flipped, so the first row of the frame, at v 0,
     * shows at the top.
     */
    final float [] m_coordVertices = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f,  0.0f,
            1.0f,  0.0f,};


    /**
     * Uploads an I420 frame as three luminance textures and draws one quad. For 640x480, Y is
     * 640x480 at offset 0, U is 320x240 at 307200, and V is 320x240 at 384000 (y_size*5/4). Each
     * glTexImage2D copies its data during the call, which lets the single staging buffer be
     * refilled for the next plane.
     */
    private void RenderYUV(byte[] yuv, int nWidth, int nHeight) {
        int w = nWidth;
        int h = nHeight;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textureY);
        // The whole array is copied each time (the full 1920*1080*3/2 bytes), not just the frame. GL
        // reads only w*h bytes from it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, makeByteBuffer(yuv,0,yuv.length));
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textureU);
        // Chroma planes are half size in each dimension; odd sizes round down.
        w >>= 1;
        h >>= 1;
        int y_size = nWidth * nHeight;
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, makeByteBuffer(yuv,y_size,yuv.length - y_size));
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textureV);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, makeByteBuffer(yuv,y_size*5/4, yuv.length - y_size*5/4));
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(m_program);
        int ph = GLES20.glGetUniformLocation(m_program, "SamplerY");
        int ph2 = GLES20.glGetUniformLocation(m_program, "SamplerU");
        int ph3 = GLES20.glGetUniformLocation(m_program, "SamplerV");

        /* Read position attribute */
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, m_bufSquareVertices);
        // Indices 0 and 1 are the ones CreateProgram binds to position and TexCoordIn before
        // linking.
        GLES20.glEnableVertexAttribArray(0);

        /* Read texCoord attribute */
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 0, m_bufCoordVertices);
        GLES20.glEnableVertexAttribArray(1);
        // Sampler uniforms point at units 0, 1 and 2, matching the texture units used for Y, U and
        // V above.
        GLES20.glUniform1i(ph,0);
        GLES20.glUniform1i(ph2,1);
        GLES20.glUniform1i(ph3,2);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
    /**
     * Compiles one shader. Returns 0 if the GL object can't be made or compilation fails, in which
     * case the failed shader is deleted.
     */
    private int CreateShader(int type,String shaderSource)
    {
        int shaderHandle = GLES20.glCreateShader(type);
        if (shaderHandle != 0)
        {
            // Pass in the shader source.
            GLES20.glShaderSource(shaderHandle, shaderSource);
            // Compile the shader.
            GLES20.glCompileShader(shaderHandle);
            // Get the compilation status.
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            if (compileStatus[0] == 0)
            {
                GLES20.glDeleteShader(shaderHandle);
                shaderHandle = 0;
            }
        }
        return shaderHandle;
    }
    /**
     * Links both shaders into one program and returns 0 if linking fails.
     */
    private int CreateProgram(String vertexSource, String fragmentSource) {
        int vertexShader = CreateShader(GLES20.GL_VERTEX_SHADER,vertexSource);
        int pixelShader = CreateShader(GLES20.GL_FRAGMENT_SHADER,fragmentSource);
        int program = GLES20.glCreateProgram();

        if (program != 0)
        {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, pixelShader);
            // Attribute bindings take effect only at link time, so they must come before
            // glLinkProgram.
            GLES20.glBindAttribLocation(program, 0, "position");
            GLES20.glBindAttribLocation(program, 1, "TexCoordIn");

            GLES20.glLinkProgram(program);
            // Get the link status.
            final int[] linkStatus = new int[1];

            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);

            // If the link failed, delete the program.
            if (linkStatus[0] != GLES20.GL_TRUE)
            {
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        return program;
    }



    /**
     * Fills the direct buffer chosen by renderIndex from the start. off+len must stay within arr,
     * and len within 1920*1080*3/2.
     */
    private ByteBuffer makeByteBuffer(byte[] arr, int off, int len){
        ByteBuffer bb;
        if (renderIndex == 1) {
            bb = m_byteBuffer2;
        } else {
            bb= m_byteBuffer;
        }
        // clear discards the previous plane's position and limit; rewinding after put makes GL
        // read from the first byte.
        bb.clear();
        ByteOrder bo=bb.order();
        bb.put(arr, off,len);
        bb.position(0);
        return bb;
    }
    // Computes the viewport rect of the video in the window, scaled and shifted by the center offset
    private Rect AdjustRect(Rect rectWnd, int nVideoWidth, int nVideoHeight, float CurrentScale, int xCenterOffset, int yCenterOffset) {
        // Mode 0 scales the frame to cover the window. Window 1000x500, video 640x480: the fitted
        // half-height 500*480/640 is 375, which is not below 250. So yOffset becomes 500-375 =
        // 125, and at scale 1 the rect is left 0, right 1000, top -250, bottom 500: a 750-high
        // frame cut off by the window. Video width and height must be nonzero.
        switch (m_nDispMode) {
            case 0: {
                int nWidth = rectWnd.right - rectWnd.left;
                int nHeight = rectWnd.bottom - rectWnd.top;
                int xOffset = nWidth / 2;
                int yOffset = nHeight / 2;
                int nVideoHeightAd = xOffset * nVideoHeight / nVideoWidth;
                int nVideoWidthAd;

                // A frame relatively wider than the window is grown to fill the height instead.
                // Window 400x800 with 640x480 video gives xOffset 533 and a rect of 0..1066 by
                // 0..800.
                if (nVideoHeightAd < yOffset) {
                    xOffset = yOffset * nVideoWidth / nVideoHeight;
                    nVideoWidthAd = nHeight * nVideoWidth / nVideoHeight;
                    nVideoHeightAd = yOffset;
                } else {
                    yOffset = nHeight - nVideoHeightAd;
                    nVideoWidthAd = nHeight * nVideoWidth / nVideoHeight;
                }

                int xScaled = (int) (xOffset * CurrentScale);
                rectWnd.left = xOffset - xScaled + xCenterOffset;
                rectWnd.right = xOffset + xScaled + xCenterOffset;
                int yScaled = (int) (nVideoHeightAd * CurrentScale);
                rectWnd.top = yOffset - yScaled - yCenterOffset;
                rectWnd.bottom = yOffset + yScaled - yCenterOffset;

            }
            break;
            // Mode 1 fits the whole frame, centered. Window 1000x500, video 640x480: the fitted
            // width of 666 is under 1000, so the half-sizes are 333 and 250, and at scale 1 the
            // rect is 167..833 by 0..500. Scale multiplies the half-sizes around the center.
            case 1: {
                int nWidth = rectWnd.right - rectWnd.left;
                int nHeight = rectWnd.bottom - rectWnd.top;
                int xCenter = nWidth / 2;
                int yCenter = nHeight / 2;
                int nVideoWidthAd = nHeight * nVideoWidth / nVideoHeight;
                int xOffset;
                int yOffset;

                if (nVideoWidthAd < nWidth) {
                    xOffset = nVideoWidthAd / 2;
                    yOffset = yCenter;
                } else {
                    yOffset = nWidth * nVideoHeight / nVideoWidth / 2;
                    xOffset = xCenter;
                }
                int xScaled = (int) (xOffset * CurrentScale);
                rectWnd.left = xCenter - xScaled + xCenterOffset;
                rectWnd.right = xCenter + xScaled + xCenterOffset;
                int yScaled = (int) (yOffset * CurrentScale);
                rectWnd.top = yCenter - yScaled - yCenterOffset;
                rectWnd.bottom = yCenter + yScaled - yCenterOffset;
            }
            break;
            // Other modes return the window rect unchanged, so scale and pan have no effect.
            default:break;
        }
        return rectWnd;
    }
}
