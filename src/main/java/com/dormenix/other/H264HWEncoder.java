/*
 * Encodes raw YUV420 semi-planar frames to H.264 with Android's MediaCodec, and this object's own
 * thread drains the encoded output. open checks that some encoder lists the semi-planar color
 * format, then configures and starts the codec. It then starts the thread whose run() hands each
 * encoded buffer, with the latest output format, to the listener. sendFrame either feeds the codec
 * on the caller's thread, paced to about framerate+5 frames per second, or queues the frame for a
 * helper thread that feeds it the same way. The volatile mVideoStarted flag is shared by the
 * caller, the drain thread and the helper: open must come before any send, and close clears the
 * flag, joins both threads and only then stops the codec.
 */
package com.dormenix.other;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Extending Thread lets open() call start() to run the drain loop; a Thread can be started only
 * once, so an instance supports a single open.
 */
public class H264HWEncoder extends Thread {
    private static final String TAG = "H264HWEncoder";
    /**
     * Called on the drain thread, not the caller's, once for every encoded buffer.
     */
    private onH264HWEncoderListener onH264HWEncoderListener = null;

    private MediaCodec mMediaCodec = null;


    private final String mMime = "video/avc";
    private int mHeight = 0;
    private int mWidth = 0;


    /**
     * Volatile because open and close write it on the caller's thread while the drain loop and
     * SendFrameThread read it to decide when to stop.
     */
    private volatile boolean mVideoStarted;
    private final Context mContext;

    /**
     * Filled only below API 22 and read only below API 21, where buffers cannot be fetched by
     * index.
     */
    private ByteBuffer[] inputBuffers = null;
    private ByteBuffer[] outputBuffers = null;
    /**
     * Stays null until the codec reports INFO_OUTPUT_FORMAT_CHANGED, then holds the format passed
     * to the listener.
     */
    private MediaFormat newFormat = null;
    private int mFramerate = 0;
    private int mBitrate = 0;
    /**
     * Wall-clock milliseconds when the previous blocking send finished; 0 means no frame has been
     * sent yet.
     */
    private long lastSendFrameTime = 0;

    /**
     * Created by the first non-blocking send and cleared by SendFrameThread when it exits.
     */
    private ConcurrentLinkedQueue<byte[]> NV12Queue = null;
    private SendFrameThread sendFrameThread = null;

    public interface onH264HWEncoderListener {
        void onH264Receive(byte[] data, MediaFormat newFormat);
    }


    /**
     * Sole consumer of NV12Queue: it feeds queued frames through sendFrameBlock and sleeps 10 ms
     * whenever the queue is empty.
     */
    private class SendFrameThread extends Thread {


        @Override
        public void run() {
            int cur_fps = 0;
            long now = System.currentTimeMillis()/1000;


            while (mVideoStarted) {

                if (!NV12Queue.isEmpty()) {

                    // Only this thread removes items, so after the isEmpty check poll returns a
                    // frame.
                    byte[] frame = NV12Queue.poll();

                    sendFrameBlock(frame);
                    cur_fps++;

                    // The count is logged when the wall-clock second changes, after the new frame
                    // was counted: frames at 5.2 s, 5.7 s and 6.1 s log cur_fps 3 at 6.1 s, then
                    // reset to 0.
                    long cur_second = System.currentTimeMillis()/1000;
                    if(cur_second != now){
                        Log.d(TAG, "h264 queue items:" + NV12Queue.size() + " cur_fps:"+ cur_fps+ " mFramerate:"+mFramerate);
                        now = cur_second;
                        cur_fps = 0;
                    }

                } else {
                    try {
                       Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            NV12Queue = null;
            Log.d(TAG, "SendFrameThread Exit!!!");

        }


    }

    public H264HWEncoder(Context context, onH264HWEncoderListener listener) {


        mContext = context;
        mVideoStarted = false;

        onH264HWEncoderListener = listener;

    }

    /**
     * Returns 0 on success and -1 when no encoder lists COLOR_FormatYUV420SemiPlanar; throws
     * IllegalStateException wrapping the IOException when no video/avc encoder can be created.
     */
    public int open(int width, int height, int framerate, int bitrate) {
        mWidth = width;
        mHeight = height;
        mFramerate = framerate;
        mBitrate = bitrate;
        int color_format = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

        if(!isSupportColorFormat()){
            Log.d(TAG, "open error, color format not support COLOR_FormatYUV420SemiPlanar");
            return -1;
        }else{
            color_format = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }


        try {
            mMediaCodec = MediaCodec.createEncoderByType(mMime);
        } catch (IOException e) {
            e.printStackTrace();

            throw new IllegalStateException(e);
        }

        MediaFormat mediaFormat = MediaFormat.createVideoFormat(mMime, mWidth, mHeight);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFramerate);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, color_format);
        // Requests a sync frame about once per second.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        Log.d(TAG, "mMime:" + mMime + " mWidth:" + mWidth + " mHeight:" + mHeight + " bitrate:" + mBitrate + " framerate:" + mFramerate + " mColorFormat:" + color_format);

        mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();


        if (Build.VERSION.SDK_INT >= 22) {
            outputBuffers = null;
            inputBuffers = null;
        } else {
            inputBuffers = mMediaCodec.getInputBuffers();
            outputBuffers = mMediaCodec.getOutputBuffers();
        }
        // Set before start() so the drain loop's do-while keeps running past its first pass.
        mVideoStarted = true;
        start();
        return 0;
    }

    /**
     * Paces input to frameDelay ms per frame, splitting the remaining wait into half before and
     * half after queueing. With mFramerate 25, frameDelay is 1000/30 = 33; if the last frame
     * finished 13 ms ago, end_time becomes 20 and each half-sleep is 10 ms.
     */
    private int sendFrameBlock(byte[] data) {
        if (!mVideoStarted) {
            Log.d(TAG, "sendFrame: error");
            return -1;
        }
        int frameDelay = 1000/(mFramerate+5);

        try {
            long end_time = 0;

            // On the first frame the elapsed time is 0, so the full frameDelay is slept.
            if(lastSendFrameTime == 0){
                lastSendFrameTime = System.currentTimeMillis();
            }
            end_time = System.currentTimeMillis()  - lastSendFrameTime;

            // spread the remaining frame interval: half before queueing, half after
            if(end_time >=0){
                end_time = frameDelay - end_time;
                if(end_time > 0 ){
                    Thread.sleep(end_time/2);
                }
            }
            // Timeout 0 means no waiting: if no input buffer is free the frame is skipped, but
            // pacing still runs and 0 is returned.
            int inputBufferId = mMediaCodec.dequeueInputBuffer(0);
            if (inputBufferId >= 0) {
                ByteBuffer inputBuffer;
                if (Build.VERSION.SDK_INT >= 21) {
                    inputBuffer = mMediaCodec.getInputBuffer(inputBufferId);
                } else {
                    inputBuffer = inputBuffers[inputBufferId];
                }
                // The first clear resets position for the copy; offset 0 and data.length are
                // passed explicitly to queueInputBuffer.
                inputBuffer.clear();
                inputBuffer.put(data);
                inputBuffer.clear();
                // The timestamp is System.nanoTime in microseconds, and each input is queued with
                // BUFFER_FLAG_KEY_FRAME.
                mMediaCodec.queueInputBuffer(inputBufferId, 0, data.length, System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            }
            
            // Positive only when the first half-sleep ran; if frameDelay had already passed,
            // neither sleep happens.
            if(end_time > 0){
                Thread.sleep(end_time/2);
            }
            // Taken after the second sleep, so the next call measures elapsed time from here.
            lastSendFrameTime = System.currentTimeMillis();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Accepts frames while the queue holds at most 20, so it can reach 21; otherwise the frame is
     * dropped with a log. Both cases return 0.
     */
    private int sendFrameByNoblock(byte[] data) {

        if(NV12Queue == null){
            NV12Queue = new ConcurrentLinkedQueue<byte[]>();
        }

        if(NV12Queue.size() > 20){
            Log.d(TAG, "nv12 queue full!!!");
            return 0;
        }
        NV12Queue.add(data);

        // The helper thread is created only once per encoder, on the first non-blocking send.
        if(sendFrameThread == null){
            sendFrameThread = new SendFrameThread();
            sendFrameThread.start();
        }
        return 0;
    }

    /**
     * Returns 0 whichever path runs and whatever that path reports.
     */
    int sendFrame(byte[] data,boolean isblock){
        if(isblock){
            sendFrameBlock(data);
        }else{
            sendFrameByNoblock(data);
        }
        return 0;
    }


    @Override
    public void run() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int outputBufferId;
        do {
            // The 10000 µs timeout lets the loop recheck mVideoStarted about every 10 ms when no
            // output is ready.
            outputBufferId = mMediaCodec.dequeueOutputBuffer(info, 10000);
            // Below API 21 the cached array goes stale when the codec changes its output buffers.
            if (outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED && Build.VERSION.SDK_INT < 21) {
                outputBuffers = mMediaCodec.getOutputBuffers();
            }
            // Status codes other than a format change carry no data and are skipped; only
            // non-negative values are buffer indices.
            if (outputBufferId != MediaCodec.INFO_TRY_AGAIN_LATER && outputBufferId != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    synchronized (this) {
                        newFormat = mMediaCodec.getOutputFormat();
                    }
                } else if (outputBufferId >= 0) {
                    ByteBuffer encodedData;

                    if (Build.VERSION.SDK_INT >= 21) {
                        encodedData = mMediaCodec.getOutputBuffer(outputBufferId);
                    } else {
                        encodedData = outputBuffers[outputBufferId];
                    }
                    // The copy bounded by offset and size lets the codec buffer be released as
                    // soon as the listener returns.
                    encodedData.position(info.offset);
                    encodedData.limit(info.offset + info.size);
                    byte[] data = new byte[info.size];
                    encodedData.get(data);
                    // The buffer is released only after the listener returns, so a slow listener
                    // stalls draining.
                    onH264HWEncoderListener.onH264Receive(data, newFormat);
                    mMediaCodec.releaseOutputBuffer(outputBufferId, false);
                }
            }
        } while (mVideoStarted);

    }


    /**
     * Clears the flag and joins the drain thread (at most about one 10 ms dequeue) and the helper.
     * It repeats while the drain thread is still alive, e.g. after an interrupted join. The codec
     * is stopped only after both threads that call into it have ended.
     */
    public void close() {

        do {

            mVideoStarted = false;
            try {
                this.join();
                if(sendFrameThread != null){
                    sendFrameThread.join();
                    sendFrameThread = null;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (this.isAlive());

        if (mMediaCodec != null) {

            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }
    }

    /**
     * Scans every codec MediaCodecList reports and returns true at the first encoder for video/avc
     * whose capabilities include the semi-planar format.
     */
    private boolean isSupportColorFormat(){
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equalsIgnoreCase(mMime)) {

                    Log.d(TAG, "find "+mMime+ " success!!");

                    MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType(mMime);

                    for (int colorFormat : codecCapabilities.colorFormats) {
                        Log.d(TAG, "isSupportColorFormat: "+colorFormat);
                        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
