/*
 * Buffers audio and image frames from producer threads and hands them to an IStreamNotify callback
 * on a background thread. PushAudio and PushImage each claim a free slot in a fixed pool of
 * preallocated buffers, copy the caller's bytes into it and queue a frame that remembers the slot
 * index. The thread started by run loops over HandleDisplay, which pops one frame, passes the
 * pooled buffer to the callback and then releases the slot. Start must be called before delivery,
 * because it sets the callback and launches the thread; End stops the loop and waits for it.
 */
package com.example.valtalia.network;

import java.util.LinkedList;
import java.util.Queue;

public class StreamMonitor implements Runnable {
    /**
     * Each image slot holds 1280 * 720 * 3 / 2 = 1,382,400 bytes, which is 1.5 bytes per pixel of
     * a 1280x720 frame; PushImage rejects any larger frame.
     */
    CFrameMemoryFactory m_imageMemoryFactory = new CFrameMemoryFactory(1280 * 720 * 3 / 2);
    /**
     * Each audio slot holds 1024 bytes, and PushAudio rejects longer data.
     */
    CFrameMemoryFactory m_audioMemoryFactory = new CFrameMemoryFactory(1024);
    private IStreamNotify m_notify = null;
    private boolean m_isRunning = false;
    /**
     * Stays true until Start runs; setting it to true makes the run loop exit.
     */
    private boolean m_isEnd = true;
    private Thread m_thread = null;
    /**
     * One FIFO queue holds audio and image frames together in arrival order; Pop and both push
     * methods lock this instance while they use it.
     */
    public Queue<IAVFrame> m_queuePicture = new LinkedList<>();

    public interface IAVFrame {
        /**
         * Returns 0 for audio and 1 for image; HandleDisplay and ClearAll switch on this value
         * before casting.
         */
        int GetType();
    }

    public class CAudioFrame implements IAVFrame {
        private int m_nLength;
        private int m_nUserID;
        /**
         * Points at the pool slot's buffer, not a private copy, so it stays valid only until that
         * slot is freed and reused.
         */
        private byte[] m_data;
        private int m_nIndex;

        CAudioFrame() {
        }

        public int GetType() {
            return 0;
        }
    }

    public class CImageFrame implements IAVFrame {
        private int m_nWidth;
        private int m_nHeight;
        private int m_nUserID;
        private int m_nIndex;
        private byte[] m_data;

        CImageFrame() {
        }

        public int GetType() {
            return 1;
        }
    }

    public class CFrameMemoryFactory {
        public class CMemory {
            public byte[] m_buffer = null;
            public int m_size = 0;
            /**
             * GetMemory sets this flag when it hands the slot out, and FreeMemory or FreeAllMemory
             * clears it.
             */
            public boolean m_bUsed = false;

            int Create(int nSize) {
                m_buffer = new byte[nSize];
                return 0;
            }

            int Delete() {
                m_buffer = null;
                return 0;
            }
        }

        private int m_size = 0;
        private int m_nMemoryCount;
        private CMemory[] m_memory = null;

        CFrameMemoryFactory(int nSize) {
            m_size = nSize;
        }

        /**
         * Allocates every buffer up front; the constructor's Create(10) for images takes 10 *
         * 1,382,400 = 13,824,000 bytes.
         */
        int Create(int nMemoryCount) {
            m_nMemoryCount = nMemoryCount;
            m_memory = new CMemory[m_nMemoryCount];
            for (int i = 0; i < m_nMemoryCount; i++) {
                m_memory[i] = new CMemory();
                m_memory[i].Create(m_size);
            }
            return 0;
        }

        int Delete() {
            for (int i = 0; i < m_nMemoryCount; i++) {
                m_memory[i].Delete();
            }
            m_nMemoryCount = 0;
            m_memory = null;
            return 0;
        }

        int GetMemory(int nSize) {
            // the requested size is ignored; the first free slot is handed out
            for (int i = 0; i < m_nMemoryCount; i++) {
                if (m_memory[i].m_bUsed == false) {
                    m_memory[i].m_bUsed = true;
                    return i;
                }
            }
            // A result of -1 means every slot is taken, and the push methods then drop the frame.
            return -1;
        }

        /**
         * An index that is out of range or already free is ignored; every path returns 0.
         */
        int FreeMemory(int nIndex) {
            if ((nIndex < 0) || (nIndex >= m_nMemoryCount)) {
                return 0;
            }
            if (m_memory[nIndex].m_bUsed == false) {
                return 0;
            }
            m_memory[nIndex].m_bUsed = false;
            return 0;
        }

        /**
         * Clears every slot, including slots whose frames are still queued or in use.
         */
        int FreeAllMemory() {
            for (int i = 0; i < m_nMemoryCount; i++) {
                m_memory[i].m_bUsed = false;
            }
            return 0;
        }
    }

    ;

    StreamMonitor() {
        m_imageMemoryFactory.Create(10);
        m_audioMemoryFactory.Create(10);
    }

    /**
     * Returns 0 when the queue is empty, which makes run sleep; otherwise it returns 1, even for
     * an unknown frame type.
     */
    int HandleDisplay() {
        IAVFrame frame = Pop();
        if (frame == null) {
            return 0;
        }
        switch (frame.GetType()) {
            case 0: {
                CAudioFrame af = (CAudioFrame) frame;
                // The slot is freed only after the callback returns, so the callback must use or
                // copy the buffer before returning; the buffer may be longer than m_nLength.
                m_notify.OnAudioData(af.m_data, af.m_nLength, af.m_nUserID);
                m_audioMemoryFactory.FreeMemory(af.m_nIndex);
            }
            break;
            case 1: {
                CImageFrame imgF = (CImageFrame) frame;
                // The last argument is the pool buffer's full length (1,382,400), not the frame's
                // width * height * 3 / 2.
                m_notify.OnImageData(imgF.m_data, imgF.m_nWidth, imgF.m_nHeight, imgF.m_nUserID, imgF.m_data.length);
                m_imageMemoryFactory.FreeMemory(imgF.m_nIndex);
            }
            break;
            default:
                break;
        }
        return 1;
    }

    public void run() {
        while (!m_isEnd) {
            // Sleeps for 10 ms only when nothing was delivered, so a backlog drains without
            // pauses.
            if (HandleDisplay() <= 0) {
                try {
                    Thread.sleep(10);    // 10 MS
                } catch (InterruptedException e) {
                }
            }
        }
        // Clearing this flag lets End's wait loop finish.
        m_isRunning = false;
    }

    synchronized IAVFrame Pop() {
        if (m_queuePicture.size() > 0)
            return m_queuePicture.poll();
        return null;
    }

    synchronized int PushAudio(byte[] b, int nLength, int nUserID) {
        // Rejects a null array, a negative length, a length above the 1024-byte slot, or a length
        // longer than the array; every path returns 0, so callers cannot tell a queued frame from
        // a dropped one.
        if (b == null || nLength < 0 || nLength > m_audioMemoryFactory.m_size || nLength > b.length) {
            return 0;
        }
        int nIndex = m_audioMemoryFactory.GetMemory(nLength);
        if (nIndex == -1) {
            return 0;
        }
        CAudioFrame af = new CAudioFrame();
        af.m_nLength = nLength;
        af.m_nUserID = nUserID;
        af.m_data = m_audioMemoryFactory.m_memory[nIndex].m_buffer;
        af.m_nIndex = nIndex;
        System.arraycopy(b, 0, af.m_data, 0, nLength);
        m_queuePicture.offer(af);
        return 0;
    }

    synchronized int PushImage(byte[] b, int nWidth, int nHeight, int nUserID) {
        // Drops images once the shared queue holds more than 5 frames of any type, so it reaches
        // at most 6 entries through this path; audio has no such cap.
        if (m_queuePicture.size() > 5) {
            return 0;
        }
        // Computes the size as a long so large dimensions cannot overflow int. For example,
        // 1920x1080 gives 3,110,400 and is rejected, while 1280x720 gives exactly 1,382,400 and is
        // accepted. Integer division truncates, so 3x3 gives 13.
        long lSize = (long) nWidth * nHeight * 3 / 2;
        if (b == null || nWidth < 0 || nHeight < 0 || lSize > m_imageMemoryFactory.m_size || lSize > b.length) {
            return 0;
        }
        int nSize = (int) lSize;
        int nIndex = m_imageMemoryFactory.GetMemory(nSize);
        if (nIndex == -1) {
            return 0;
        }

        CImageFrame cif = new CImageFrame();
        cif.m_nWidth = nWidth;
        cif.m_nHeight = nHeight;
        cif.m_nUserID = nUserID;
        cif.m_nIndex = nIndex;
        cif.m_data = m_imageMemoryFactory.m_memory[nIndex].m_buffer;
        System.arraycopy(b, 0, cif.m_data, 0, nSize);
        m_queuePicture.offer(cif);

        // Returns 1 only when the frame was queued, and 0 on any rejection.
        return 1;
    }

    int Start(IStreamNotify notify) {
        // Releases slots left over from a previous session before the new thread starts.
        ClearAll();
        m_notify = notify;
        m_isRunning = true;
        // Must be false before the thread starts, or run would exit at once.
        m_isEnd = false;
        m_thread = new Thread(this);
        m_thread.start();
        return 0;
    }

    int End() {
        m_isEnd = true;
        try {
            // Waits for run to return.
            m_thread.join();
            while (m_isRunning) {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
        }
        // Discards queued frames without freeing their slots; the ClearAll in the next Start
        // resets every slot through FreeAllMemory.
        m_queuePicture.clear();
        return 0;
    }

    int ClearAll() {
        while (true) {
            IAVFrame frame = Pop();
            if (frame == null) {
                break;
            }
            switch (frame.GetType()) {
                case 0: {
                    CAudioFrame af = (CAudioFrame) frame;
                    m_audioMemoryFactory.FreeMemory(af.m_nIndex);
                }
                break;
                case 1: {
                    CImageFrame imgF = (CImageFrame) frame;
                    m_imageMemoryFactory.FreeMemory(imgF.m_nIndex);
                }
                break;
            }
        }
        // Also resets slots held by frames the display thread popped but had not yet freed.
        m_audioMemoryFactory.FreeAllMemory();
        m_imageMemoryFactory.FreeAllMemory();
        return 0;
    }
}
