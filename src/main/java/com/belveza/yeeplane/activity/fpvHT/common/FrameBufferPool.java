/*
 * A pool of 60 KB frame buffers that are reused instead of allocated for each frame. fetch hands
 * out a free buffer, creating new ones up to capacity and then blocking, and marks it in use.
 * FrameBuffer.free lowers the use count and, at zero, gives the buffer back through recycle, which
 * wakes one blocked fetch. release empties the pool and wakes every waiter; after that fetch
 * returns null and recycle ignores returned buffers.
 */
package com.belveza.yeeplane.activity.fpvHT.common;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class FrameBufferPool {

    private int size;
    private int capacity;
    /**
     * bufferList holds every buffer created, while bufferQueue holds only the free ones.
     */
    private List<FrameBuffer> bufferList;
    private Queue<FrameBuffer> bufferQueue;

    /**
     * Creates initialSize buffers up front, all free; the pool can grow to capacity later.
     */
    public FrameBufferPool(int initialSize, int capacity) {
        this.capacity = capacity;
        bufferList = new ArrayList<>();
        bufferQueue = new LinkedBlockingQueue<>();
        this.size = initialSize;
        for(int i = 0; i != size; i++) {
            FrameBuffer buffer = new FrameBuffer(this);
            bufferList.add(buffer);
            bufferQueue.offer(buffer);
        }
    }


    /**
     * Reuses a free buffer, grows the pool up to capacity, and otherwise blocks until recycle()
     * returns one. After release() it returns null.
     */
    public synchronized FrameBuffer fetch() {
        // get one from pool
        FrameBuffer buffer = null;
        if (bufferQueue == null) {
            return null;
        } else if (!bufferQueue.isEmpty()) {
            buffer = bufferQueue.poll();
        } else {
            // need to add one
            if (size < capacity) {
                buffer = new FrameBuffer(this);
                size ++;
                bufferList.add(buffer);
            } else {
                // suspend
                try {
                    // Loops around wait() so a wakeup with an empty queue waits again; if
                    // interrupted or released, null is returned.
                    while (bufferQueue != null && bufferQueue.isEmpty())
                        wait();
                    if (bufferQueue != null)
                        buffer = bufferQueue.poll();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // use() is called here, so a fetched buffer starts with a count of one and needs exactly
        // one matching free() to return to the pool.
        if (buffer != null)
            buffer.use();
        return buffer;
    }

    public synchronized void recycle(FrameBuffer buffer) {
        if (bufferQueue != null) {
            bufferQueue.offer(buffer);
            // wait() in fetch gives up this monitor, which lets recycle run while a fetch is
            // blocked; notify wakes one waiter to take the buffer.
            notify();
        }
    }

    public synchronized void release() {
        bufferList.clear();
        bufferList = null;
        bufferQueue.clear();
        bufferQueue = null;
        notifyAll();
    }



    public static class FrameBuffer {
        public static final int MAX_BUFFER_SIZE = 60 * 1024;
        byte[] buffer;
        int size;
        int count;

        /**
         * A weak reference, so a buffer that is still out does not keep its pool alive; free()
         * skips recycling once the pool is gone.
         */
        WeakReference<FrameBufferPool> owner;

        private FrameBuffer(FrameBufferPool owner) {
            this.owner = new WeakReference<>(owner);
            buffer = new byte[MAX_BUFFER_SIZE];
            size = 0;
            count = 0;
        }

        /**
         * Copies l bytes from data[start] to the start of the buffer. System.arraycopy throws if l
         * exceeds MAX_BUFFER_SIZE.
         */
        public void alloc(byte[] data, int start, int l) {
            System.arraycopy(data, start, buffer, 0, l);
            size = l;
        }

        public synchronized void use() {
            count ++;
        }

        public synchronized void free() {
            count --;
            if (count <= 0) {
                size = 0;
                // pool may have been destroyed
                FrameBufferPool pool = owner.get();
                if (pool != null)
                    pool.recycle(this);
            }
        }

        public byte[] bytes() {
            return buffer;
        }

        public int size() {
            return size;
        }
    }

}
