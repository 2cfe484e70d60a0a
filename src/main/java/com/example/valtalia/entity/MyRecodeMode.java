/*
 * Process-wide holder of a mode/reserve string pair. Writes and reads synchronize on the instance,
 * and getResult hands back a new copy, so callers never share the stored object. Both values are
 * null until setResult.
 */
package com.example.valtalia.entity;

public class MyRecodeMode {
    public static MyRecodeMode myRecodeMode = new MyRecodeMode();;
    RecodeModeResult mRecodeModeResult;

    public static MyRecodeMode Instant() {
        return myRecodeMode;
    }
    public MyRecodeMode() {
        mRecodeModeResult = new RecodeModeResult();
    }

    public void setResult(String mode, String reserve) {
        synchronized (this) {
            mRecodeModeResult.mode = mode;
            mRecodeModeResult.reserve = reserve;
        }
    }

    public RecodeModeResult getResult() {
        RecodeModeResult result = new RecodeModeResult();
        synchronized (this) {
            result.mode = mRecodeModeResult.mode;
            result.reserve = mRecodeModeResult.reserve;
        }
        return result;
    }

    public class RecodeModeResult {
        public String mode;
        public String reserve;
    }
}
