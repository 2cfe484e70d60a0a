/*
 * Process-wide holder of a resolution string and a frame rate. setResult and getResult lock on the
 * instance, and the reader gets a new copy. Before the first set, the frame rate reads 0 and the
 * resolution null.
 */
package com.example.valtalia.entity;

public class MyVideoDPI {
    public static MyVideoDPI myVideoDPI = new MyVideoDPI();;
    VideoDPIResult mVideoDPI;

    public static MyVideoDPI Instant() {
        return myVideoDPI;
    }
    public MyVideoDPI() {
        mVideoDPI = new VideoDPIResult();
    }

    public void setResult(String resolution, short frameRate) {
        synchronized (this) {
            mVideoDPI.resolution = resolution ;
            mVideoDPI.frameRate = frameRate;
        }
    }

    public VideoDPIResult getResult() {
        VideoDPIResult result = new VideoDPIResult();
        synchronized (this) {
            result.resolution = mVideoDPI.resolution;
            result.frameRate = mVideoDPI.frameRate;
        }
        return result;
    }

    public class VideoDPIResult {
        public String resolution;
        public short frameRate;

    }
}
