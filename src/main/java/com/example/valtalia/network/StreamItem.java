/*
 * Receives a live stream. Create makes a native reader, and Start opens a session of type 1 on it
 * with a parameter block of ints 2, 0, 0 and starts a worker thread that pulls and handles frames
 * until Stop; Delete then frees the reader. Decoded video goes to the static StreamMonitor shared
 * by all instances, and received byte counts are posted as a flow rate about once per second.
 * While recording is on, raw video frames are also written to an MP4 file opened by startSaveVideo
 * and closed by closeSaveVideo. A Handler loop started in Start polls an image queue every 40 ms.
 */
package com.example.valtalia.network;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.example.valtalia.event.MyEvent;
import com.example.valtalia.other.MyVideoHandler;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

import renvirex.sdk.p2ptransdk;

public class StreamItem implements Runnable {
    public static StreamMonitor mStreamMonitor = new StreamMonitor();

    public void setLiveBuffSize(int liveBuffSize) {
        mLiveBuffSize = liveBuffSize;
    }

    /**
     * Static, so setLiveBuffSize changes it for every instance. It is read only in Start, as the
     * session's last argument, so a change affects only sessions started afterwards.
     */
    public static int mLiveBuffSize= 120;
    private int nOffset = 0;

    public void setnOffset(int nOffset) {
        this.nOffset = nOffset;
    }

    public class CPicture {
        public int mWidth;
        public int mHeight;
        public int m_buffer[] = new int[1024 * 900];
    }

    /**
     * Read by mHandler's callback, which pushes each entry as a 640x480 image.
     */
    private Queue<byte[]> queue = new LinkedList<byte[]>();
    private MyVideoHandler myVideoHandler;
    /**
     * Same frame path as playback: returns 0 when no frame is ready and 1 once a frame is taken,
     * and frees every frame it takes.
     */
    private int handleStream() {


        long hFrame = p2ptransdk.P2PReaderGetFrame(m_reader);
        if (hFrame == 0)
            return 0;

        int bytes = p2ptransdk.P2PFrameGetLength(hFrame);
        handleFlowRate(bytes);

        int nCacheFrames = p2ptransdk.P2PReaderGetSize(m_reader);
        int nFrameSize = p2ptransdk.P2PFrameGetLength(hFrame);
        // Keeps the copy within m_bufferIn's 1,048,576 bytes.
        if (nFrameSize < 0 || nFrameSize > m_bufferIn.m_pBuffer.length) {
            p2ptransdk.P2PReaderFreeFrame(hFrame);
            return 1;
        }
        m_bufferIn.Reset();
        p2ptransdk.P2PFrameGetData(hFrame, m_bufferIn.m_pBuffer, nFrameSize);
        m_bufferIn.GetShortFromByteBuffer();
        short shortType = m_bufferIn.GetShortFromByteBuffer();

        int highTime = m_bufferIn.GetIntFromByteBuffer();
        int lowTime = m_bufferIn.GetIntFromByteBuffer();

        if (shortType == 1)    // video frame
        {
            // too many cached frames: drop and wait for the next I frame
            if (nCacheFrames >= 30) {
                // Because saveVideo runs only when not waiting, dropping here also makes the MP4
                // recording skip frames until one with option 1 arrives.
                m_bWaitForIFrame = true;
                p2ptransdk.P2PReaderFreeFrame(hFrame);
                return 1;
            }

            short shortChn = m_bufferIn.GetShortFromByteBuffer();
            short shortOption = m_bufferIn.GetShortFromByteBuffer();
            int nWidth = m_bufferIn.GetIntFromByteBuffer();
            int nHeight = m_bufferIn.GetIntFromByteBuffer();
            int nSeqID = m_bufferIn.GetIntFromByteBuffer();
            if (shortOption == 1)
                m_bWaitForIFrame = false;

            if (!m_bWaitForIFrame) {

                if (isOpenVideo) {
                    // Must run before the decode path below resets m_bufferIn, because saveVideo
                    // writes the raw frame straight from m_bufferIn.m_pBuffer.
                    saveVideo(hFrame, nFrameSize);
                }

                p2ptransdk.P2PSetYOffset(m_frameDecoder, nOffset);
                int nRet = p2ptransdk.P2PFrameDecode(m_frameDecoder, m_bufferIn.m_pBuffer, 0, nFrameSize);


                if (nRet > 0) {
                    int nHeaderSize = p2ptransdk.P2PGetResultHeaderLength(m_frameDecoder);
                    // The result header overwrites the frame bytes in m_bufferIn, so its length is
                    // bounded by that buffer.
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
                    int nDataSize = m_bufferIn.GetIntFromByteBuffer();
                    // m_buffer holds 1,572,864 bytes. Larger payloads are skipped, but results are
                    // still released below.
                    if (nDataSize >= 0 && nDataSize <= m_buffer.length) {
                        p2ptransdk.P2PGetResultByteData(m_frameDecoder, m_buffer, nDataSize);

                        mStreamMonitor.PushImage(m_buffer, nWidth, nHeight, m_nUserID);
                    }
                    p2ptransdk.P2PReleaseResultData(m_frameDecoder);


                  if (isOpenVideo) {
                      // Advances by 5400 per decoded frame while recording; startSaveVideo resets
                      // it to 0, so after 10 frames it reads 54,000.
                      m_mp4time += 5400;
                 }

                }
            }
        } else if (shortType == 2)    // audio data
        {
            short shortChn = m_bufferIn.GetShortFromByteBuffer();
            short shortCodec = m_bufferIn.GetShortFromByteBuffer();
            int nDataSize = m_bufferIn.GetIntFromByteBuffer();
            // The payload length is bounded by the frame length before the bytes are read.
            if (nDataSize >= 0 && nDataSize <= nFrameSize) {
                byte[] pcm = m_bufferIn.GetBufferFromByteBuffer(nDataSize);
            }
        }
        p2ptransdk.P2PReaderFreeFrame(hFrame);
        return 1;
    }

    /**
     * Built on the thread that constructs the StreamItem, so the callback runs on that thread's
     * looper. Each MSG_SEND_DATA pushes at most one queued image, then schedules itself 40 ms
     * later. Calling removeMessages first leaves one pending message, so extra sends do not start
     * parallel chains.
     */
    private Handler mHandler = new Handler() {


        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SEND_DATA) {
                mHandler.removeMessages(MSG_SEND_DATA);
                if (queue.size() > 0) {
                    Log.d("queue", "queue size" + queue.size());
                    byte[] rgb = queue.poll();
                    if (rgb != null && rgb.length > 0)
                        mStreamMonitor.PushImage(rgb, 640, 480, m_nUserID);
                }

                mHandler.sendEmptyMessageDelayed(MSG_SEND_DATA, 40);
            }
        }

    };
    private int totalSize = 0;
    long startTime = SystemClock.uptimeMillis();
    BufferIn m_bufferIn = new BufferIn(1024 * 1024);
    private boolean m_bWaitForIFrame = true;
    private byte m_buffer[] = null;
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
     * Posts a "com.auvilink.flow.rate" event ("flowRate") with the KiB received in the last window of more than 1000 ms, then
     * resets the total; always returns 0.
     */
    public int handleFlowRate(int bytes) {

        totalSize += bytes;
        long nowTime = SystemClock.uptimeMillis();

        if (nowTime - startTime > 1000) {
            startTime = nowTime;
            int kb = totalSize / 1024;
            MyEvent myEvent = new MyEvent("com.auvilink.flow.rate");
            Bundle bundle = new Bundle();
            bundle.putInt("flowRate", kb);
            myEvent.set_bundle(bundle);
            EventBus.getDefault().post(myEvent);
            totalSize = 0;

        }

        return 0;
    }

    @Override
    public void run() {
        // Sleeps 10 ms only when the reader had no frame; otherwise it loops at once to drain
        // cached frames.
        while (!m_isEnd) {
            if (handleStream() <= 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
        }
        m_isRunning = false;
    }

    private static final int MSG_SEND_DATA = 0;

    public StreamItem() {
        m_bWaitForIFrame = true;
        m_session = 0;
        m_client = 0;
        m_reader = 0;
    }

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

    /**
     * Create must come first, because the session is bound to m_reader. Start allocates the
     * 1,572,864-byte decode buffer and the decoder, then opens the session with mLiveBuffSize as
     * its last argument. It then starts StreamMonitor and the worker, and kicks off the 40 ms
     * handler loop.
     */
    public int Start(long clt, int nChannelID, int nStreamID, int nUserID, IStreamNotify notify) {
        m_nUserID = nUserID;
        m_notify = notify;
        m_buffer = new byte[1024 * 1024 * 3 / 2];
        m_client = clt;

        myVideoHandler = MyVideoHandler.getInstance();
        BufferOut out = new BufferOut(12);
        out.SetIntToByteBuffer(2);
        out.SetIntToByteBuffer(0);    // subChn ==0
        out.SetIntToByteBuffer(0);
        m_frameDecoder = p2ptransdk.P2PCreateFrameDecoder(1, 100, 1024 * 500);
        m_session = p2ptransdk.P2PCreateSession(m_client, 1, m_reader, out.m_pBuffer, 12,
                1, mLiveBuffSize);
        mStreamMonitor.Start(m_notify);


        m_isRunning = true;
        m_isEnd = false;
        m_thread = new Thread(this);
        m_thread.start();
        mHandler.sendEmptyMessage(MSG_SEND_DATA);

        return 0;
    }

    /**
     * Returns at once when there is no session. Otherwise it sets m_isEnd, joins the worker and
     * waits for m_isRunning to drop before freeing the session and decoder, so neither is freed
     * while the worker uses them. The reader lasts until Delete.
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

    private long m_hmp4file = 0;
    private boolean isOpenVideo = false;
    private boolean isFirstFrame = true;

    /**
     * Acts only while a file is open. Clearing isOpenVideo first stops the worker from starting
     * new writes, and the 500 ms pause comes before MP4Close so that a write in progress can end
     * before the handle closes.
     */
    public void closeSaveVideo() {
        if (m_hmp4file != 0) {
            isOpenVideo = false;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            p2ptransdk.MP4Close(m_hmp4file);
            m_hmp4file = 0;
            waitMp4IFrame = true;
        }

    }

    private int m_mp4time = 0;

    /**
     * Builds <external storage>/<cameraId>/<fileName>.mp4, creating the folder if it is absent,
     * and resets m_mp4time. isOpenVideo is set only after MP4Open has returned, so the worker
     * writes only once a handle is assigned.
     */
    public void startSaveVideo(String cameraId, String fileName) {
        m_mp4time = 0;
        String folderName = cameraId;
        String path = Environment.getExternalStorageDirectory()
                .getAbsolutePath()
                + "/"
                + folderName
                + "/";

        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }

        m_hmp4file = p2ptransdk.MP4Open(path + fileName + ".mp4", 400 * 1024,
                3);
        isOpenVideo = true;
        waitMp4IFrame = true;
    }

    private boolean waitMp4IFrame = true;

    /**
     * Appends the raw frame bytes currently held in m_bufferIn to the open file and flushes after
     * every frame.
     */
    public void saveVideo(long hFrame, int nFrameSize) {

        if (isOpenVideo) {
                p2ptransdk.MP4AddFrame(m_hmp4file, m_bufferIn.m_pBuffer,
                        nFrameSize);
                p2ptransdk.MP4Flush(m_hmp4file);
        }
    }



}
