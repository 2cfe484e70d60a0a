/*
 * Filters per-frame gesture detections so that a gesture is confirmed only after it recurs near
 * the same palm position across recent calls. Each call ages every stored candidate and drops
 * those past MAX_LIFE. For each detection it then counts same-type candidates within range,
 * confirming the detection once the count reaches CONFIRM_TIME, and stores its palm centre as a
 * new candidate. Any confirmation, or a gap of more than LOST_TIME ms since the previous call,
 * clears both candidate lists.
 */
package com.belveza.yeeplane.activity.fpvHT.cv;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.opencv.core.Point;

public class RecognitionResultAnalyzer {

    private class Circle{
        Point center;
        int life;

        Circle(Point center){
            this.center = center;
            life = 0;
        }
    }

    /**
     * Compared against a squared distance, so this is a radius of 10 pixels.
     */
    private static final int RECOGNITION_RANGE = 100;// ^2 distance
    private static final int CONFIRM_TIME = 3;
    /**
     * A candidate added with life 0 is removed once aging raises its life to 7, so it counts
     * toward matches for the next six calls.
     */
    private static final int MAX_LIFE = CONFIRM_TIME*2;
    private static final long LOST_TIME = 3000;

    private List<Circle> possibleHiPosition;
    private List<Circle> possibleOkPosition;

    private long lastUpdateTime;

    RecognitionResultAnalyzer(){
        possibleHiPosition = new ArrayList<>();
        possibleOkPosition = new ArrayList<>();
        lastUpdateTime = 0;
    }

    List<HandRecognizer.RecognitionResult> updateAndAnalyze(List<HandRecognizer.RecognitionResult> newInput){
        List<HandRecognizer.RecognitionResult> confirmedInput = new ArrayList<>();
        int sameCount;
        long currentTime = System.currentTimeMillis();
        // On the first call lastUpdateTime is 0, so this always resets, which is harmless on empty
        // lists.
        if(currentTime - lastUpdateTime > LOST_TIME){
            reset();
        }
        lastUpdateTime = currentTime;
        lifeCycle();
        for (HandRecognizer.RecognitionResult in : newInput) {
            sameCount = 0;
            // type 1: "hi" gesture, type 2: "ok" gesture
            switch (in.type){
                case HandRecognizer.RecognitionResult.HI:
                    for (Circle center : possibleHiPosition) {
                        if(distance(center.center, in.palmCenter)<RECOGNITION_RANGE) {
                            // With CONFIRM_TIME 3, the detection is added once the third nearby
                            // stored candidate is found, and again for each further match.
                            if ((++sameCount) >= CONFIRM_TIME)
                                confirmedInput.add(in);
                        }
                    }
                    // Adding the candidate after the scan keeps a detection from matching itself.
                    possibleHiPosition.add(new Circle(in.palmCenter));
                    break;
                case HandRecognizer.RecognitionResult.OK:
                    for (Circle center : possibleOkPosition) {
                        if(distance(center.center, in.palmCenter)<RECOGNITION_RANGE) {
                            if ((++sameCount) >= CONFIRM_TIME)
                                confirmedInput.add(in);
                        }
                    }
                    possibleOkPosition.add(new Circle(in.palmCenter));
                    break;
                default:
                    break;
            }
        }
        if(confirmedInput.size()>0)
            reset();
        return confirmedInput;
    }

    private void lifeCycle(){
        Iterator<Circle> hiIterator = possibleHiPosition.iterator();
        Circle tmp;
        while (hiIterator.hasNext()) {
            tmp = hiIterator.next();
            ++tmp.life;
            if (tmp.life>MAX_LIFE) {
                hiIterator.remove();
            }
        }
        Iterator<Circle> okIterator = possibleOkPosition.iterator();
        while (okIterator.hasNext()) {
            tmp = okIterator.next();
            ++tmp.life;
            if (tmp.life>MAX_LIFE) {
                okIterator.remove();
            }
        }
    }

    private int distance(Point p1, Point p2){
        // Squared Euclidean distance truncated to int, so no square root is needed; points 6 and 8
        // apart on each axis give 100.
        return (int)((p1.x-p2.x)*(p1.x-p2.x)+(p1.y-p2.y)*(p1.y-p2.y));
    }

    private void reset(){
        possibleHiPosition.clear();
        possibleOkPosition.clear();
    }
}
