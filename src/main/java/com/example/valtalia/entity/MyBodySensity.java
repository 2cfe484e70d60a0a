/*
 * Process-wide holder of a sensitivity/reserve pair. setResult writes under the instance lock.
 * getResult copies under the same lock into a fresh object, so a reader never sees half of an
 * update and cannot change the stored pair.
 */
package com.example.valtalia.entity;

public class MyBodySensity {
    /**
     * Created when the class loads; Instant() returns this object even though the constructor is
     * public.
     */
    public static MyBodySensity myBodySensity = new MyBodySensity();
    BodySensityResult mBodySensityResult;

    public static MyBodySensity Instant() {
        return myBodySensity;
    }
    public MyBodySensity() {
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

    public class BodySensityResult {
        public String sensitivity;
        public String reserve;
    }
}
