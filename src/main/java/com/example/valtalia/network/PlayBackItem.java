/*
 * Plays back a recorded stream. Create makes a native reader, and Start opens a session that fills
 * that reader and launches a worker thread running run, which pulls frames through HandleStream
 * until Stop. Each frame is copied into m_bufferIn and its header is parsed. Video is decoded by
 * the native frame decoder, and both decoded images and audio go to the static StreamMonitor
 * shared by every instance. About once per second the frame's two time words are posted on the
 * EventBus. Calls must go Create, Start, Stop, Delete, because the session is built on m_reader
 * and Stop frees only the session and decoder.
 */
package com.example.valtalia.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.example.valtalia.event.MyEvent;

import de.greenrobot.event.EventBus;

import renvirex.sdk.p2ptransdk;

public class PlayBackItem implements Runnable {
    /**
     * Static, so one event object is shared by all instances and reposted each time carrying the
     * posting instance's reused mBundle.
     */
    private static MyEvent mEvent = null;
    /**
     * Vertical offset handed to the decoder before each decode; written through setnOffset and
     * read on the worker thread.
     */
    private int nOffset = 0;

    public PlayBackItem() {
        m_session = 0;
        m_client = 0;
        m_reader = 0;
    }

    public void setnOffset(int nOffset) {
        this.nOffset = nOffset;
    }

    public class CPicture {
        public int mWidth;
        public int mHeight;
        public int m_buffer[] = new int[1024 * 900];
    }

    private int mCount = 0;
    private Bundle mBundle = null;

    /**
     * Handles at most one frame. It returns 0 when the reader has none, so run sleeps, and 1
     * whenever a frame was taken, including dropped or rejected ones, so run polls again at once.
     * Every path that takes a frame frees it with P2PReaderFreeFrame.
     */
    private int HandleStream() {
        if (mEvent == null) {
            mEvent = new MyEvent("com.auvilink.replay.seek");
        }
        if (mBundle == null) {
            mBundle = new Bundle();
        }
        long hFrame = p2ptransdk.P2PReaderGetFrame(m_reader);
        if (hFrame == 0)
            return 0;

        int bytes = p2ptransdk.P2PFrameGetLength(hFrame);
        handleFlowRate(bytes);
        int nCacheFrames = p2ptransdk.P2PReaderGetSize(m_reader);
        int nFrameSize = p2ptransdk.P2PFrameGetLength(hFrame);
        // Rejects lengths that would overflow the 1,048,576-byte input buffer before anything is
        // copied.
        if (nFrameSize < 0 || nFrameSize > m_bufferIn.m_pBuffer.length) {
            p2ptransdk.P2PReaderFreeFrame(hFrame);
            return 1;
        }
        m_bufferIn.Reset();
        p2ptransdk.P2PFrameGetData(hFrame, m_bufferIn.m_pBuffer, nFrameSize);
        // Header read in order: a skipped short, the type short, then two ints holding the high
        // and low time words.
        m_bufferIn.GetShortFromByteBuffer();
        short shortType = m_bufferIn.GetShortFromByteBuffer();
        int highTime = m_bufferIn.GetIntFromByteBuffer();
        int lowTime = m_bufferIn.GetIntFromByteBuffer();

        long nowTime = SystemClock.uptimeMillis();
        // Posts at most once per window of more than 1000 ms, and only when highTime is nonzero.
        // For example, frames 40 ms apart post on roughly every 26th frame, once 1040 ms have
        // passed.
        if (nowTime - startTime2 > 1000 && highTime != 0) {
            startTime2 = nowTime;
            mBundle.putInt("highTime", highTime);
            mBundle.putInt("lowTime", lowTime);
            mEvent.set_bundle(mBundle);
            EventBus.getDefault().post(mEvent);

        }

        if (shortType == 1)    // video frame
        {
            // too many cached frames: drop and wait for the next I frame
            if (nCacheFrames >= 30) {
                // Setting the flag here makes later video frames skip decoding until one arrives
                // with option 1.
                m_bWaitForIFrame = true;
                p2ptransdk.P2PReaderFreeFrame(hFrame);
                return 1;
            }

            // The video sub-header follows: channel, option, width, height and sequence id. Width
            // and height from here, not from the decoder's result header, are what PushImage
            // receives.
            short shortChn = m_bufferIn.GetShortFromByteBuffer();
            short shortOption = m_bufferIn.GetShortFromByteBuffer();
            int nWidth = m_bufferIn.GetIntFromByteBuffer();
            int nHeight = m_bufferIn.GetIntFromByteBuffer();
            int nSeqID = m_bufferIn.GetIntFromByteBuffer();
            if (shortOption == 1)
                m_bWaitForIFrame = false;

            if (!m_bWaitForIFrame) {
                // The offset is reapplied before every decode, so a setnOffset call takes effect
                // on the next decoded frame.
                p2ptransdk.P2PSetYOffset(m_frameDecoder, nOffset);
                int nRet = p2ptransdk.P2PFrameDecode(m_frameDecoder, m_bufferIn.m_pBuffer, 0, nFrameSize);


                if (nRet > 0) {
                    int nHeaderSize = p2ptransdk.P2PGetResultHeaderLength(m_frameDecoder);
                    // The result header is copied into m_bufferIn over the frame data, so its
                    // length must fit that same buffer.
                    if (nHeaderSize < 0 || nHeaderSize > m_bufferIn.m_pBuffer.length) {
                        p2ptransdk.P2PReleaseResultData(m_frameDecoder);
                        p2ptransdk.P2PReaderFreeFrame(hFrame);
                        return 1;
                    }
                    m_bufferIn.Reset();
                    p2ptransdk.P2PGetResultHeader(m_frameDecoder, m_bufferIn.m_pBuffer, nHeaderSize);
                    m_bufferIn.GetShortFromByteBuffer();    // frametype
                    m_bufferIn.GetShortFromByteBuffer();    //chn
                    m_bufferIn.GetIntFromByteBuffer();        // width
                    m_bufferIn.GetIntFromByteBuffer();        // height
                    m_bufferIn.GetIntFromByteBuffer();        // timestamp
                    m_bufferIn.GetIntFromByteBuffer();        //channel total
                    m_bufferIn.GetIntFromByteBuffer();        //channel index
                    // Seven fields are skipped to reach the decoded payload size. It must fit
                    // m_buffer (1,572,864 bytes, allocated in Start), or the image is not pushed.
                    int nDataSize = m_bufferIn.GetIntFromByteBuffer();
                    if (nDataSize >= 0 && nDataSize <= m_buffer.length) {
                        p2ptransdk.P2PGetResultByteData(m_frameDecoder, m_buffer, nDataSize);


                        mStreamMonitor.PushImage(m_buffer, nWidth, nHeight, m_nUserID);
                    }
                    // Decoder results are released whether or not the image was pushed.
                    p2ptransdk.P2PReleaseResultData(m_frameDecoder);

                }
            }
        } else if (shortType == 2)    // audio data
        {
            short shortChn = m_bufferIn.GetShortFromByteBuffer();
            short shortCodec = m_bufferIn.GetShortFromByteBuffer();
            // Audio sub-header: channel, codec, then payload length, which is bounded by the frame
            // length before the payload is read out of m_bufferIn.
            int nDataSize = m_bufferIn.GetIntFromByteBuffer();
            if (nDataSize >= 0 && nDataSize <= nFrameSize) {
                byte[] pcm = m_bufferIn.GetBufferFromByteBuffer(nDataSize);
                mStreamMonitor.PushAudio(pcm, nDataSize, m_nUserID);
            }
        }
        p2ptransdk.P2PReaderFreeFrame(hFrame);
        return 1;
    }

    int totalSize = 0;
    long startTime = SystemClock.uptimeMillis();

    long startTime2 = SystemClock.uptimeMillis();

    /**
     * Accumulates byte counts. Once more than 1000 ms have passed since the window start, it
     * returns the total in whole KiB and resets; otherwise it returns 0. For example, 150,000
     * bytes in a window gives 146.
     */
    public int handleFlowRate(int bytes) {

        totalSize += bytes;
        long nowTime = SystemClock.uptimeMillis();

        if (nowTime - startTime > 1000) {
            startTime = nowTime;
            int kb = totalSize / 1024;
            Message message = new Message();
            message.obj = kb;
            message.what = 1010;
            totalSize = 0;

            return kb;
        }

        return 0;
    }

    private Handler handler = new Handler();

    @Override
    public void run() {
        // Polls until Stop sets m_isEnd, sleeping 10 ms only when no frame was available.
        while (!m_isEnd) {
            if (HandleStream() <= 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
        }
        // Cleared only after the loop exits; Stop waits on this flag.
        m_isRunning = false;
    }

    /**
     * Static and shared by all playback items; Start and Stop start and end it.
     */
    public static StreamMonitor mStreamMonitor = new StreamMonitor();

    public int Create() {
        m_reader = p2ptransdk.P2PCreateReader();
        return 0;
    }

    public int Delete() {
        if (m_reader != 0) {
            p2ptransdk.P2PDeleteObject(m_reader);
            m_reader = 0;
        }
        return 0;
    }

    BufferIn m_bufferIn = new BufferIn(1024 * 1024);
    private byte m_buffer[] = null;
    private boolean m_bWaitForIFrame = true;
    private boolean m_isRunning = false;
    private boolean m_isEnd = true;
    private Thread m_thread = null;
    private long m_frameDecoder = 0;
    private long m_client = 0;
    private long m_session = 0;
    private long m_reader = 0;
    private IStreamNotify m_notify = null;
    private int m_nUserID = 0;

    /**
     * Allocates the decoded-image buffer and creates the decoder. It then opens a session of type
     * 3 bound to m_reader with a 12-byte parameter block of ints 3, 0, 0, and launches the worker
     * thread. Create must have run first so that m_reader is valid.
     */
    public int Start(long clt, int nStartTime, int nEndTime, int nUserID, IStreamNotify notify) {
        m_nUserID = nUserID;
        m_notify = notify;
        m_buffer = new byte[1024 * 1024 * 3 / 2];
        m_client = clt;
        BufferOut out = new BufferOut(12);
        out.SetIntToByteBuffer(3);
        out.SetIntToByteBuffer(0);
        out.SetIntToByteBuffer(0);
        m_frameDecoder = p2ptransdk.P2PCreateFrameDecoder(1, 100, 1024 * 500);
        m_session = p2ptransdk.P2PCreateSession(m_client, 3, m_reader, out.m_pBuffer, 12, 1,
                120);
        mStreamMonitor.Start(m_notify);

        // Flags are set before the thread starts so that run sees m_isEnd false on entry.
        m_isRunning = true;
        m_isEnd = false;
        m_thread = new Thread(this);
        m_thread.start();

        return 0;
    }

    /**
     * Does nothing when no session exists. Otherwise it sets m_isEnd, joins the worker, then frees
     * the session and decoder; m_reader survives until Delete. Resetting m_bWaitForIFrame makes a
     * later Start wait again for a frame with option 1.
     */
    public int Stop() {
        if (m_session == 0)
            return 0;
        m_isEnd = true;
        try {
            m_thread.join();
            while (m_isRunning) {
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
        }
        mStreamMonitor.End();

        if (m_session != 0) {
            p2ptransdk.P2PDeleteObject(m_session);
            m_session = 0;
        }
        if (m_frameDecoder != 0) {
            p2ptransdk.P2PDeleteFrameDecoder(m_frameDecoder);
            m_frameDecoder = 0;
        }
        m_bWaitForIFrame = true;
        return 0;
    }


}
