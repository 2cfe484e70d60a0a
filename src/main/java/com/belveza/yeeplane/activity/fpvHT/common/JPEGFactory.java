/*
 * Rebuilds JPEG frames from a stream of chunks of any size. A two-state machine looks for the FF
 * D8 start marker, then copies bytes into a 60 KB working buffer until an FF D9 end marker. A
 * frame whose length equals the expected size is copied into a pooled FrameBuffer and passed to
 * the callback; any other frame is dropped. An FF D8 seen mid-frame restarts the frame, and
 * lastByte carries each chunk's final byte so a marker split across chunks is still found.
 */
package com.belveza.yeeplane.activity.fpvHT.common;

import android.util.Log;

public class JPEGFactory {

    private static final byte[] JPEG_HEAD_SEG = new byte[] {(byte)0xFF, (byte)0xD8};
    private static final byte[] JPEG_TAIL_SEG = new byte[] {(byte)0xFF, (byte)0xD9};
    private static final byte[] DUMMY_SEG = new byte[] {(byte)0xFF, (byte)0xFE};
    private static final int BUFFER_SIZE = 60 * 1024;

    private static final byte INCOMPLETE_BYTE = (byte) 0xFF;
    private static final int WAITING_FOR_HEAD = 0;
    private static final int WAITING_FOR_TAIL = 1;

    private static final int MAX_FRAME_BUFFER_NUM = 20;

    private int status;
    private byte[] buffer;
    private int size;
    private int supposedSize;
    private byte lastByte;
    private JPEGCallback callback;

    /**
     * Holds up to twenty frame buffers. When all of them are held by consumers, fetch blocks the
     * thread feeding data in until one is freed.
     */
    private FrameBufferPool frameBufferPool;

    public JPEGFactory() {
        buffer = new byte[BUFFER_SIZE];
        frameBufferPool = new FrameBufferPool(5, MAX_FRAME_BUFFER_NUM);
    }

    /**
     * After the pool is released, fetch returns null, so no frames are delivered after close.
     */
    public void close() {
        frameBufferPool.release();
    }

    /**
     * This must be set before data arrives, because a completed frame calls it without a null
     * check.
     */
    public void setCallback(JPEGCallback callback) {
        this.callback = callback;
    }

    /**
     * Drops any partial frame and goes back to looking for a head; lastByte is kept.
     */
    public void reset() {
        size = 0;
        status = WAITING_FOR_HEAD;
    }

    /**
     * supposedSize is the expected frame length; a frame is emitted only when its bytes from head to
     * tail equal this exactly.
     */
    public void processRawData(byte[] data, int start, int l, int supposedSize) {
        // l is used as an exclusive end index, so bytes data[start] to data[l - 1] are scanned.
        // The state left by one call decides how the next chunk is handled.
        this.supposedSize = supposedSize;
        switch (status) {
            case WAITING_FOR_HEAD: {
                searchHead(data, start, l);
                break;
            }
            case WAITING_FOR_TAIL: {
                searchTail(data, start, l);
                break;
            }
        }
    }

    private void searchHead(byte[] data, int start, int l) {
        // The state is reset here because searchTail calls this method after it finishes or drops
        // a frame.
        status = WAITING_FOR_HEAD;
        if (start >= l) return;
        // An FF ending the previous chunk and a D8 starting this one form a head split across the
        // boundary.
        if (lastByte == JPEG_HEAD_SEG[0] && data[start]  == JPEG_HEAD_SEG[1]) {
            buffer[0] = lastByte;
            buffer[1] = lastByte = data[start];
            size = 2;
            status = WAITING_FOR_TAIL;
            searchTail(data, start + 1, l);
            return;
        }
        // The loop stops at l - 2 so data[i + 1] stays in range; the last byte is handled below.
        for (int i = start; i != l - 1; i ++) {
            if (data[i] == JPEG_HEAD_SEG[0] && data[i + 1] == JPEG_HEAD_SEG[1]) {

                buffer[0] = data[i];
                buffer[1] = lastByte = data[i + 1];
                size = 2;
                status = WAITING_FOR_TAIL;
                searchTail(data, i + 2, l);
                return;
            }
        }
        // lastByte carries the chunk's final byte so a head split across chunks is still found.
        lastByte = data[l - 1];
    }

    private void searchTail (byte[] data, int start, int l) {
        if (start >= l) return;

        // The FF that ended the previous chunk is already in the buffer, so only the second marker
        // byte is added here.
        if (lastByte == JPEG_TAIL_SEG[0] && (data[start] == JPEG_TAIL_SEG[1] || data[start] == JPEG_HEAD_SEG[1])) {

            if (size >= BUFFER_SIZE) {
                reset();
                return;
            } else {
                buffer[size ++] = lastByte = data[start];
            }

            // With supposedSize 1000, a tail that brings size to exactly 1000 emits the frame,
            // while a tail at 998 is only logged and dropped. Either way, scanning resumes for a
            // new head right after the marker.
            if ((data[start] == JPEG_TAIL_SEG[1] && size == supposedSize)) {
                FrameBufferPool.FrameBuffer frame = frameBufferPool.fetch();
                if (frame != null) {
                    frame.alloc(buffer, 0, size);
                    callback.yield(frame);
                }

            } else if (data[start] == JPEG_HEAD_SEG[1]) {
                // a new frame starts before the tail: restart from its head
                size = 2;
                buffer[0] = JPEG_HEAD_SEG[0];
                buffer[1] = JPEG_HEAD_SEG[1];
                lastByte = JPEG_HEAD_SEG[1];
                searchTail(data, start + 1, l);
                return;

            } else {
                Log.e("size", "" + size + " " + supposedSize);
            }

            searchHead(data, start + 1, l);
            return;
        }

        // Each byte is added before its pair with the next byte is tested, so a frame includes
        // both marker bytes. The last byte is added after the loop and kept in lastByte.
        for (int i = start; i != l - 1; i ++) {

            if (size >= BUFFER_SIZE) {
                reset();
                return;
            }

            buffer[size ++] = data[i];

            if (data[i] == JPEG_TAIL_SEG[0] && (data[i + 1] == JPEG_TAIL_SEG[1] || data[i + 1] == JPEG_HEAD_SEG[1])) {

                if (size >= BUFFER_SIZE) {
                    reset();
                    return;
                } else {
                    buffer[size ++] = lastByte = data[i + 1];
                }

                // The emitted FrameBuffer arrives with a use count of one, so whoever receives it
                // must free it for it to return to the pool.
                if ((data[i + 1] == JPEG_TAIL_SEG[1] && size == supposedSize)) {
                    FrameBufferPool.FrameBuffer frame = frameBufferPool.fetch();
                    if (frame != null) {
                        frame.alloc(buffer, 0, size);
                        callback.yield(frame);
                    }
                } else if (data[i + 1] == JPEG_HEAD_SEG[1]) {
                    size = 2;
                    buffer[0] = JPEG_HEAD_SEG[0];
                    buffer[1] = JPEG_HEAD_SEG[1];
                    lastByte = JPEG_HEAD_SEG[1];
                    searchTail(data, i + 2, l);
                    return;

                } else {
                    Log.e("size", "" + size + " " + supposedSize
                            + " " + buffer[0] + " " + buffer[1] + " " + buffer[size - 2] + " " + buffer[size - 1]);
                }

                searchHead(data, i + 2, l);
                return;
            }
        }

        if (size >= BUFFER_SIZE) {
            reset();
            return;
        }
        buffer[size ++] = data[l - 1];
        lastByte = data[l - 1];
    }

    public interface JPEGCallback {
        void yield(FrameBufferPool.FrameBuffer buffer);

    }








    /**
     * Formats l bytes from start as two-digit lowercase hex, each followed by a space, so {0x0A,
     * 0xFF} gives "0a ff ". It returns null for a null or empty array.
     */
    public static String bytesToHexString(byte[] bytes, int start, int l) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < l; i++) {
            int v = bytes[start + i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
            stringBuilder.append(" ");
        }
        return stringBuilder.toString();
    }
}
