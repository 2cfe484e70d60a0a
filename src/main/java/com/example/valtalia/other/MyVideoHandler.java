/*
 * Shared single instance that turns incoming packets into decoder input. init lazily builds the
 * queue, a MyHardwareDecoder that starts rendering at once, the two parsers and a LinearBuffer.
 * process sorts each packet into a single NALU or a fragment using RtpUtils, rebuilds frames
 * through SingleParser or FragParser, and feeds them to the decoder only once an IDR frame has
 * been seen. release tears down the timer, decoder, buffer, queue and file, but keeps the parsers,
 * so a later init builds a new decoder around the existing parsers.
 */
package com.example.valtalia.other;

import android.content.Context;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Queue;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;

public class MyVideoHandler {
	
	private static final String TAG = MyVideoHandler.class.getSimpleName();
	
	private static final long TIMER_INTERAVAL = 20L;

	private MyHardwareDecoder mDecoder = null;
    private Timer mTimer = null;
    private Queue<byte[]> mQueue = null;
    private RandomAccessFile raf = null;
    /**
     * Never reset in this class, so once an IDR has arrived it stays true across release and a
     * later init.
     */
    private boolean isIDR_OK = false;

    private static MyVideoHandler sInstance;
    /**
     * Locking on the class keeps two first calls from creating two instances.
     */
    public static MyVideoHandler getInstance() {
		synchronized (MyVideoHandler.class) {
			if (sInstance == null) {
				sInstance = new MyVideoHandler();
			}
			return sInstance;
		}
    }

    /**
     * Recorded around fragment handling but not read anywhere in this class.
     */
    private long startTime ;
    private long endTime ;

	private FragParser mFragParser;
	private SingleParser mSingleParser;
	private LinearBuffer mLinearBuffer;

    /**
     * Each member is created only if null, so repeated calls reuse existing objects; process needs
     * the parsers created here.
     */
    public void init(Surface surface, Context context, String deviceId) {
		if (mQueue == null) {
			mQueue = new ArrayBlockingQueue<byte[]>(3000);
		}
		if (mDecoder == null) {
			mDecoder = new MyHardwareDecoder(surface, context, deviceId);
	    	mDecoder.startDecode();
		}
		if (mFragParser == null) {
			mFragParser = new FragParser();
		}
		if (mSingleParser == null) {
			mSingleParser = new SingleParser();
		}
		if (mLinearBuffer == null) {
			mLinearBuffer = new LinearBuffer();
		}
    }
    
    /**
     * Like imageShot and setFileName, this needs init to have run, since it dereferences mDecoder.
     */
    public void saveLastBmp() {
    	mDecoder.setSaveBmp(true);
    }
    
    public void imageShot() {
    	mDecoder.setScreenShot(true);
    }
    
    public void setFileName(String fileName) {
    	mDecoder.setFileName(fileName);
    }
    
    /**
     * The timer is cancelled and the decoder closed before the buffers go away.
     */
    public void release() {
    	if (mTimer != null) {
    		mTimer.cancel();
    		mTimer = null;
    	}
    	if (mDecoder != null) {
    		mDecoder.closeDecoder();
    		mDecoder = null;
    	}
    	if (mLinearBuffer != null) {
    		mLinearBuffer.release();
    		mLinearBuffer = null;
    	}
    	if (mQueue != null) {
    		mQueue = null;
    	}
        try {
			if (raf != null) {
				raf.close();
				raf = null;
			}
		} catch (IOException e) {
			log(e);
			e.printStackTrace();
		}
    }
    
    /**
     * Logs the frame fields and picks only IDR frames.
     */
    private boolean checkFrame(FrameEntity frame) {
    	log("---->type = " + frame.getType() + ", len = " + frame.length() + ", naluNum = " + frame.getNaluNum() + ", vseqNum = " + frame.getVSeqNum());
    	if (frame.getType() == FrameType.TYPE_IDR) {
    		return true;
    	}
    	
    	return false;
    }
    
    public void process(byte[] data, int size) {
    	// size must exceed the 19-byte header so that the NAL header byte at offset 19 exists, and
    	// must not exceed the array.
    	if (data != null && size > RtpUtils.RTP_HEADER_LEN && size <= data.length) {
    		if (RtpUtils.isSingleNalu(data)) {
    			mSingleParser.putSingleData(data, size);
				FrameEntity frame = mSingleParser.getSingleData();
				if (frame != null) {
					// Frames arriving before the first IDR are dropped, since the decoder needs
					// that frame to start.
					if (frame.getType() == FrameType.TYPE_IDR) {
						isIDR_OK = true;
					}
					if (isIDR_OK && mDecoder != null) {
				    	mDecoder.feed(frame);
					}
				}
			} else if (size > RtpUtils.NALU_NUM_OFFSET + 2) {
				startTime = System.currentTimeMillis();

				mFragParser.putFragData(data, size);
				// A frame is only pulled out once the fragment carrying the end bit has been
				// added.
				if (RtpUtils.isNaluEnd(data)) {			// 把整个帧都复制到临时空间后再send出去
					FrameEntity frame = mFragParser.getFragData();
					if (frame != null) {
						if (frame.getType() == FrameType.TYPE_IDR) {
							isIDR_OK = true;
						}
						// An IDR frame is fed below, where checkFrame picks it, so each frame
						// reaches the decoder once, and none once release() has dropped it.
						if (isIDR_OK && frame.getType() != FrameType.TYPE_IDR && mDecoder != null) {
							mDecoder.feed(frame);
						}
						if (checkFrame(frame) && mDecoder != null) {
					    	mDecoder.feed(frame);
						}
					}
				}
				endTime = System.currentTimeMillis();
			}
    	}
    }

	/**
	 * Opens the file once, deleting any old copy, then appends every call's bytes; release closes
	 * it.
	 */
	private void saveH264(byte[] data, int size) {
		try {
			if (raf == null) {
				File file = new File("/sdcard/out2.h264");
				file.delete();
				log("delete " + file.getName());
				raf = new RandomAccessFile("/sdcard/out2.h264", "rw");
			}
			if (raf != null) {
				raf.write(data, 0, size);
			}
		} catch (IOException e) {
			log(e);
			e.printStackTrace();
		}
	}

	private void log(Object obj) {
		Log.d(TAG, "" + obj);
	}
}
