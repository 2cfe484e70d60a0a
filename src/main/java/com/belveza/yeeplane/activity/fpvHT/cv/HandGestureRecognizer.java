/*
 * Runs hand detection on bitmaps in a fixed thread pool and reports gestures through a callback,
 * rate-limited per gesture type. A queue of reusable tasks, one per pool thread, caps the work in
 * flight. recognize takes a free task or drops the frame, and each task puts itself back on the
 * queue when done. A task detects hands outside any lock, then, holding the recognizer's monitor,
 * filters the results through the shared analyzer and checks the per-type last report times before
 * calling back.
 */
package com.belveza.yeeplane.activity.fpvHT.cv;

import android.graphics.Bitmap;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.opencv.core.Rect;

public class HandGestureRecognizer {

    private class RecognitionTask implements Runnable{
        private Bitmap image;
        @Override
        public void run() {
            List<HandRecognizer.RecognitionResult> recognitionResults = HandRecognizer.recognizeInHSVSpace(image);
            // The analyzer and the last report times are shared by the pool's threads.
            synchronized (HandGestureRecognizer.this) {
                recognitionResults = recognitionResultAnalyzer.updateAndAnalyze(recognitionResults);
                if(recognitionResults.size()>0){
                    for (HandRecognizer.RecognitionResult result : recognitionResults) {
                        long currentTime = System.currentTimeMillis();
                        // type 1: "hi" gesture, type 2: "ok" gesture
                        if(result.type == HandRecognizer.RecognitionResult.HI){
                            // A gesture is reported only if more than the interval has passed
                            // since the last report of that type; with interval 2000 and a last
                            // report at 1000 ms, a HI at 2500 ms is dropped and one at 3001 ms
                            // fires.
                            if(currentTime-lastHiTime>HIRecognizeInterval) {
                                lastHiTime = currentTime;
                                if(recognitionCallback!=null)recognitionCallback.onHandGestureRecognized(HandRecognizer.RecognitionResult.HI, result.bounding);
                            }
                        }else if(result.type == HandRecognizer.RecognitionResult.OK){
                            if(currentTime-lastOKTime>OKRecognizeInterval){
                                lastOKTime = currentTime;
                                if(recognitionCallback!=null)recognitionCallback.onHandGestureRecognized(HandRecognizer.RecognitionResult.OK, result.bounding);
                            }
                        }
                    }
                }
            }
            // The task rejoins the pool only after the callback returns, so a slow callback keeps
            // that slot busy and later frames may be skipped.
            taskPool.offer(this);
        }
    }

    private int capacity;
    /**
     * The last report times start at 0, so the first gesture of each type passes the interval
     * check at once.
     */
    private long HIRecognizeInterval, OKRecognizeInterval, lastHiTime, lastOKTime;
    private Queue<RecognitionTask> taskPool;
    private ExecutorService executor;
    private RecognitionResultAnalyzer recognitionResultAnalyzer;
    private RecognitionCallback recognitionCallback;

    public HandGestureRecognizer(int capacity, long HIRecognizeInterval, long OKRecognizeInterval, RecognitionCallback recognitionCallback){
        this.capacity = capacity;
        this.HIRecognizeInterval = HIRecognizeInterval;
        this.OKRecognizeInterval = OKRecognizeInterval;
        // newFixedThreadPool throws for a capacity below 1, before the loop that fills the task
        // queue runs.
        this.executor = Executors.newFixedThreadPool(capacity);
        recognitionResultAnalyzer = new RecognitionResultAnalyzer();
        this.recognitionCallback = recognitionCallback;
        taskPool = new LinkedBlockingQueue<>();
        for(int i=0;i!=capacity;++i)
            taskPool.offer(new RecognitionTask());
    }

    public void recognize(Bitmap image){
        // poll returns null when every task is busy, and the frame is then skipped rather than
        // queued.
        RecognitionTask task = taskPool.poll();
        if(task!=null){
            task.image = image;
            executor.execute(task);
        }
    }

    public interface RecognitionCallback{
        void onHandGestureRecognized(int recognizedResultType, Rect bounding);
    }
}
