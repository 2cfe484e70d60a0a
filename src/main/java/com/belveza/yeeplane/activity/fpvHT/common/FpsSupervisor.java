/*
 * A background thread that estimates frames per second from the times of the last ten onFrame
 * calls and reports the figure to listeners every 50 ms. onFrame, the listener changes, restart
 * and the periodic calculation share one lock over the timestamp ring and counters. pause stops
 * reporting without ending the thread. close, or an interrupt during sleep, ends the loop.
 */
package com.belveza.yeeplane.activity.fpvHT.common;

import java.util.ArrayList;
import java.util.List;

public class FpsSupervisor extends Thread {

    private static final int RECORD_NUM = 10;
    private static final int INTERVAL = 50;
    private List<FpsUpdateListener> listeners;

    private boolean running;
    private boolean pause;

    private final Object lock = new Object();

    /**
     * This is a ring of timestamps. cursor is the next slot to overwrite, and once the ring is
     * full that slot also holds the oldest entry.
     */
    private long[] frameRecords = new long[RECORD_NUM];
    private int cursor;
    private int frameCnt;

    public FpsSupervisor() {
        cursor = 0;
        frameCnt = 0;
        listeners = new ArrayList<>();
    }


    public void addListener(FpsUpdateListener listener) {
        synchronized (lock) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(FpsUpdateListener listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }
    }

    public void onFrame() {
        synchronized (lock) {
            frameCnt ++;
            frameRecords[cursor] = System.currentTimeMillis();
            cursor = (cursor + 1) % RECORD_NUM;
        }
    }

    public void pause() {
        pause = true;
    }

    /**
     * Clearing the counters means no rate is reported until ten new frames arrive, so timestamps
     * from before a pause do not enter the average.
     */
    public void restart () {
        pause = false;
        synchronized (lock) {
            cursor = 0;
            frameCnt = 0;
        }
    }

    @Override
    public void run() {
        running = true;
        while (running) {
            if (!pause) {
                synchronized (lock) {
                    // The ring must be full first. The span from oldest to newest covers nine
                    // intervals: ten frames 100 ms apart span 900 ms, 900 / 9 = 100 ms per frame,
                    // so 1000 / 100 = 10 fps. Listeners run on this thread while the lock is held.
                    if (frameCnt >= RECORD_NUM) {
                        float fps = 1000 / ((float) (frameRecords[(cursor + RECORD_NUM - 1) % RECORD_NUM] - frameRecords[cursor]) / (RECORD_NUM - 1));
                        for (FpsUpdateListener listener : listeners)
                            listener.onFpsUpdate(fps);
                    }
                }
            }
            try {
                Thread.sleep(INTERVAL);
            } catch (InterruptedException e) {
                running = false;
                e.printStackTrace();
            }
        }
    }

    public synchronized void close() {
        running = false;
        synchronized (lock) {
            listeners.clear();
        }
    }

    public interface FpsUpdateListener {
        void onFpsUpdate(float fps);
    }
}
