/*
 * Checks that JPEGFactory cuts whole frames out of a chunked byte stream, from the FF D8 start
 * marker to the FF D9 end marker, and passes each to its callback only when the length matches the
 * expected one. Also checks that FrameBufferPool reuses fully freed buffers and that release wakes
 * a blocked fetch.
 */
package com.belveza.yeeplane.activity.fpvHT.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JPEGFactoryTest {

    /**
     * Seven bytes: the JPEG start marker, three body bytes, then the end marker.
     */
    private static final byte[] FRAME = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    private final List<byte[]> frames = new ArrayList<>();

    private JPEGFactory factory() {
        JPEGFactory factory = new JPEGFactory();
        // Copies only the first size bytes of the buffer, then frees it so the pool can hand it
        // out again.
        factory.setCallback(buffer -> {
            frames.add(Arrays.copyOf(buffer.bytes(), buffer.size()));
            buffer.free();
        });
        return factory;
    }

    @Test
    public void assemblesAFrameFromChunksWithItsTailSplitAcrossThem() {
        JPEGFactory factory = factory();
        // Junk before the start marker and after the end marker is dropped, and the end marker is
        // split with FF closing one chunk and D9 opening the next. The last argument of each call
        // is the expected frame length.
        byte[] head = {9, 9, (byte) 0xFF, (byte) 0xD8};
        factory.processRawData(head, 0, head.length, FRAME.length);
        factory.processRawData(Arrays.copyOfRange(FRAME, 2, 6), 0, 4, FRAME.length);
        factory.processRawData(new byte[]{(byte) 0xD9, 7}, 0, 2, FRAME.length);
        assertEquals(1, frames.size());
        assertArrayEquals(FRAME, frames.get(0));
    }

    @Test
    public void keepsTheOneByteLeftAfterAHeadAndAHeadSplitAcrossChunks() {
        JPEGFactory factory = factory();
        // In the first frame one body byte follows the head within the first chunk; in the second,
        // after junk, the head's FF ends a chunk and D8 opens the next.
        factory.processRawData(new byte[]{(byte) 0xFF, (byte) 0xD8, 1}, 0, 3, FRAME.length);
        factory.processRawData(Arrays.copyOfRange(FRAME, 3, 7), 0, 4, FRAME.length);
        factory.processRawData(new byte[]{9, 9, (byte) 0xFF}, 0, 3, FRAME.length);
        factory.processRawData(Arrays.copyOfRange(FRAME, 1, 7), 0, 6, FRAME.length);
        assertEquals(2, frames.size());
        assertArrayEquals(FRAME, frames.get(0));
        assertArrayEquals(FRAME, frames.get(1));
    }

    @Test
    public void refusesAFrameWhoseLengthIsWrong() {
        JPEGFactory factory = factory();
        // An expected length of 8 against the 7-byte frame drops it, while the same bytes with 7
        // are delivered.
        factory.processRawData(FRAME, 0, FRAME.length, FRAME.length + 1);
        assertEquals(0, frames.size());
        factory.processRawData(FRAME, 0, FRAME.length, FRAME.length);
        assertEquals(1, frames.size());
    }

    @Test
    public void poolReusesAFreedBufferAndGrowsUpToCapacity() {
        // use adds a second hold on first, so one free leaves it out of the pool; fetch then
        // returns second, the only fully freed buffer, and returns first only after its second
        // free.
        FrameBufferPool pool = new FrameBufferPool(1, 2);
        FrameBufferPool.FrameBuffer first = pool.fetch();
        FrameBufferPool.FrameBuffer second = pool.fetch();
        assertNotSame(first, second);
        first.use();
        first.free();   // still held once
        second.free();
        assertSame(second, pool.fetch());
        first.free();
        assertSame(first, pool.fetch());
    }

    @Test
    public void releasingThePoolWakesAFetchWaitingForABuffer() throws Exception {
        // The single buffer is taken and never freed, so the waiter's fetch blocks; release must
        // wake it and make fetch return null rather than a buffer.
        FrameBufferPool pool = new FrameBufferPool(1, 1);
        pool.fetch();
        FrameBufferPool.FrameBuffer[] fetched = new FrameBufferPool.FrameBuffer[1];
        Thread waiter = new Thread(() -> fetched[0] = pool.fetch());
        waiter.start();
        for (long end = System.currentTimeMillis() + 10000; waiter.getState() != Thread.State.WAITING; Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        pool.release();
        waiter.join(10000);
        assertFalse(waiter.isAlive());
        assertNull(fetched[0]);
    }
}
