/*
 * Process-wide holder of a sensitivity/reserve pair, kept apart from MyBodySensity with its own
 * inner type. setResult writes under the instance lock, and getResult copies under the same lock
 * into a new object.
 */
package com.example.valtalia.entity;

public class MyMoveInfo {
    public static MyMoveInfo myMoveInfo = new MyMoveInfo();
    BodySensityResult mBodySensityResult;

    public static MyMoveInfo Instant() {
        return myMoveInfo;
    }
    public MyMoveInfo() {
        mBodySensityResult = new BodySensityResult();
    }

    public void setResult(String sensitivity, String reserve) {
        synchronized (this) {
            mBodySensityResult.sensitivity= sensitivity;
            mBodySensityResult.reserve = reserve;
        }
    }

    public BodySensityResult getResult() {
        BodySensityResult result = new BodySensityResult();
        synchronized (this) {
            result.sensitivity = mBodySensityResult.sensitivity;
            result.reserve = mBodySensityResult.reserve;
        }
        return result;
    }

    /**
     * Non-static inner class, so each instance carries a reference to a MyMoveInfo object.
     */
    public class BodySensityResult {
        public String sensitivity;
        public String reserve;
    }
}
