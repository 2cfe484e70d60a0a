/*
 * Drives an H.264 ("video/avc") MediaCodec decoder that renders straight onto the Surface given to
 * the constructor, which configures it at 640x480, starts it and caches its input and output
 * buffer arrays. Compressed frames go in through either feed overload or decodeAndDisplay.
 * startDecode launches a thread that keeps dequeuing output buffers and rendering them until
 * closeDecoder clears isStartPlayer, then stops and releases the codec. mFrameCounter is shared by
 * both sides: each queued input adds one and each rendered output takes one away.
 */
package com.example.valtalia.other;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Timer;

public class MyHardwareDecoder {

	private static final String TAG = MyHardwareDecoder.class.getSimpleName();
	
	private MediaCodec mCodec;
	private MediaCodec.BufferInfo mBufferInfo;
	private ByteBuffer[] inputBuffers;
	private ByteBuffer[] outputBuffers;


    /**
     * Microseconds, as MediaCodec expects, so 1000000 waits up to one second for a free input
     * buffer; after that, dequeueInputBuffer returns a negative index and the frame is skipped.
     */
    public static final int timeOut = 1000000;  // 1000ms
    private Timer mTimer = null;

    /**
     * Only read when the constructor builds the MediaFormat and by screenShot, so changing them
     * later does not reconfigure the codec.
     */
    public int mWidth = 640;
    public int mHeight = 480;
    
    /**
     * Gates both the drain loop and feed(FrameEntity); set before the thread starts so the loop
     * does not exit on its first check.
     */
    private boolean isStartPlayer = false;
    /**
     * Set and read only through the accessors; no method in this class acts on either flag.
     */
    private boolean isSaveBmp = false;
    private boolean isScreenShot = false;

	private Context mContext;
	private String deviceId;
	private String fileName;
	/**
	 * Reused copy buffer for saveBmp and screenShot, sized from the first output buffer's limit
	 * and reallocated only while it is null or shorter than 100 bytes.
	 */
	private byte bytes[];
	/**
	 * Below 21 the cached outputBuffers array is indexed; otherwise getOutputBuffer(index) is
	 * asked for the buffer.
	 */
	private int apiVersion;
	
	private long mFrameCounter = 0L;
	
	public MyHardwareDecoder(Surface surface, Context context, String deviceId) {
		try {
			mCodec = MediaCodec.createDecoderByType("video/avc");  
		} catch (IOException e) {
			e.printStackTrace();
		}

        MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", mWidth, mHeight);
        
        mCodec.configure(mediaFormat, surface, null, 0);
        mCodec.start();
        
        this.mContext = context;
        this.deviceId = deviceId;
        this.apiVersion = VersionUtil.getAndroidSDKVersion();
        mBufferInfo = new MediaCodec.BufferInfo();
        inputBuffers = mCodec.getInputBuffers();
        outputBuffers = mCodec.getOutputBuffers();
	}

	public boolean isSaveBmp() {
		return isSaveBmp;
	}

	public void setSaveBmp(boolean isSaveBmp) {
		this.isSaveBmp = isSaveBmp;
	}

	public boolean isScreenShot() {
		return isScreenShot;
	}

	public void setScreenShot(boolean isScreenShot) {
		this.isScreenShot = isScreenShot;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Each call starts another drain thread, all polling the same codec.
	 */
	public void startDecode() {
		isStartPlayer = true;
		new DecodeThread().start();
	}

	/**
	 * After this mCodec is null, so the object cannot be restarted; a drain thread still blocked
	 * in dequeueOutputBuffer hits the null codec, and the exception is caught and printed while
	 * the loop ends on the cleared flag.
	 */
	public void closeDecoder() {
		Log.d("decodestop", "closeDecoder()");
		isStartPlayer = false;
		mFrameCounter = 0;
    	mCodec.stop();
    	mCodec.release();
    	mCodec = null;
	}
	
    private class DecodeThread extends Thread {
		
		public DecodeThread() {
		}
		
		@Override
		public void run() {
			while (isStartPlayer) {
				Log.e("decodestop", "isStartPlayer:"+isStartPlayer);
				try {
					// The one-second wait bounds how long the loop can take to notice that
					// isStartPlayer was cleared.
					int outputBufferIndex = mCodec.dequeueOutputBuffer(mBufferInfo, 1000000);
					// Negative results, such as try-again or format-changed codes, are skipped and
					// the loop polls again.
					if (outputBufferIndex >= 0) {
						mFrameCounter--;
						// If a valid surface was specified when configuring the codec, 
						// passing true renders this output buffer to the surface.
						mCodec.releaseOutputBuffer(outputBufferIndex, true);  
					}
				} catch (Exception e) {
					// Any failure is printed and the loop carries on, so one bad buffer does not
					// stop rendering.
					e.printStackTrace();
				}
			}
		}
	}
    
    /**
     * Does not check isStartPlayer, and count only advances when a buffer was actually queued, so
     * skipped frames leave no gap in the timestamps.
     */
    public void feed(byte[] data, int length) {
    	int inputBufferIndex = mCodec.dequeueInputBuffer(timeOut);
        if (inputBufferIndex >= 0) {
        	// Spaces frames 1/15 s apart in microseconds, with 1000L keeping the product in long;
        	// count 3 gives 3 * 1000 * 1000 / 15 = 200000.
        	long presentationTimeUs = count * 1000L * 1000 / 15;
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(data, 0, length);
            mFrameCounter++;
			mCodec.queueInputBuffer(inputBufferIndex, 0, length, presentationTimeUs, 0);
			log("mFrameCounter:" +mFrameCounter);
			count ++;
		} else {
			log("dequeueInputBuffer error " + mFrameCounter);
        }
    }
    int count = 0;
    
    /**
     * Does nothing once closeDecoder has cleared the flag; every frame is queued with presentation
     * time 0, and a frame is dropped if no input buffer frees up within timeOut.
     */
    public void feed(FrameEntity frame) {
    	if (isStartPlayer) {
    	Log.d("decodestop", "feed()" + isStartPlayer);
    	int inputBufferIndex = mCodec.dequeueInputBuffer(timeOut);
        if (inputBufferIndex >= 0) {
        	mFrameCounter++;
        	log("mFrameCounter = " + mFrameCounter);
        	ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(frame.getData(), 0, frame.length());
			mCodec.queueInputBuffer(inputBufferIndex, 0, frame.length(), 0, 0);
		} else {
			log("dequeueInputBuffer error " + mFrameCounter);
        }
    	}
    }

    /**
     * index must be an output buffer currently held by the caller; the copy runs from the buffer's
     * position and fills the whole of bytes.
     */
    public void saveBmp(int index) {
    	ByteBuffer outputBuffer;
        if (apiVersion > 0 && apiVersion < 21) {
			outputBuffer = outputBuffers[index];
		} else {
			outputBuffer = mCodec.getOutputBuffer(index);
		}        
        if (outputBuffer != null) {
			if(bytes == null || bytes.length < 100){
				bytes = new byte[outputBuffer.limit()];
			}
			outputBuffer.get(bytes);
			// The conversion and save always use 640x480, whatever mWidth and mHeight hold.
			byte[] yuvBytes = DecodeUtils.YUV420SPToYUV420P(bytes, 640, 480);
			DecodeBitmapUtils.saveImg(mContext, deviceId, yuvBytes, 640, 480);
        }
    }
    
    /**
     * Same copy path as saveBmp, but the JPEG is written through imageShort into the named folder
     * using mWidth and mHeight.
     */
    public void screenShot(int index, String folder) {
    	ByteBuffer outputBuffer;
        if (apiVersion > 0 && apiVersion < 21) {
			outputBuffer = outputBuffers[index];
		} else {
			outputBuffer = mCodec.getOutputBuffer(index);
		}        
        if (outputBuffer != null) {
			if(bytes == null || bytes.length < 100){
				bytes = new byte[outputBuffer.limit()];
			}
			outputBuffer.get(bytes);
			byte[] yuvBytes = DecodeUtils.YUV420SPToYUV420P(bytes, 640, 480);
			DecodeBitmapUtils.imageShort(yuvBytes, mWidth, mHeight, "/AuviLink/", folder, ".jpg");
        }
    }

    /**
     * Synchronous path: queues one frame, dropping it if no input buffer frees within timeOut,
     * then drains every output already ready with a zero wait and renders each; it always returns
     * 0, and a running drain thread competes for the same outputs.
     */
    public int decodeAndDisplay(byte[] frameData, int frameDataSize) {

        // feed frame
        int inputBufferIndex = mCodec.dequeueInputBuffer(timeOut);
        if (inputBufferIndex>=0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(frameData, 0, frameDataSize);

            mCodec.queueInputBuffer(inputBufferIndex,0,frameDataSize,0,0);
        }

        // show frame
        int outputBufferIndex = mCodec.dequeueOutputBuffer(mBufferInfo, 0);
        while (outputBufferIndex>=0) {
            // If a valid surface was specified when configuring the codec, passing true renders this output buffer to the surface.
            mCodec.releaseOutputBuffer(outputBufferIndex, true);
            outputBufferIndex = mCodec.dequeueOutputBuffer(mBufferInfo, 0);
        }

        return 0;
    }

	private void log(Object obj) {
		Log.d(TAG, "" + obj);
	}
}
