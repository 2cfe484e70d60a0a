/*
 * Holds the latest resolution string, frame rate and resolution number in one shared instance;
 * setResult writes all three under a lock on that instance, and getResult copies them under the
 * same lock into a new object, so a reader gets a consistent snapshot it can keep while later
 * updates continue.
 */
package com.example.valtalia.other;

public class MyVideoDPI {
    public static MyVideoDPI myVideoDPI = new MyVideoDPI();
    VideoDPIResult mVideoDPI = new VideoDPIResult();
    public static MyVideoDPI Instant() {
        return myVideoDPI;
    }
    public void setResult(String resolution, short frameRate, int resolutionNum) {
        synchronized (this) {
            mVideoDPI.resolution = resolution;
            mVideoDPI.frameRate = frameRate;
            mVideoDPI.resolutionNum = resolutionNum;
        }
    }

    public VideoDPIResult getResult() {
        VideoDPIResult result = new VideoDPIResult();
        synchronized (this) {
            result.resolution = mVideoDPI.resolution;
            result.frameRate = mVideoDPI.frameRate;
            result.resolutionNum = mVideoDPI.resolutionNum;
        }
        return result;
    }
    public class VideoDPIResult {
        public String resolution;
        public short frameRate;
        public int resolutionNum;
    }
}
