/*
 * Process-wide holder of a GMT offset and a time-zone string. Both are set together under the
 * instance lock and read back as a fresh copy. Before setResult, the offset reads 0 and the string
 * null.
 */
package com.example.valtalia.entity;

public class MyTimeZone {
    public static MyTimeZone mTimeZone = new MyTimeZone();
    TimeZoneResult mTimeZoneResult;

    public static MyTimeZone Instant() {
        return mTimeZone;
    }
    public MyTimeZone() {
        mTimeZoneResult = new TimeZoneResult();
    }

    public void setResult(int nGMTDiff, String szTimeZoneString) {
        synchronized (this) {
            mTimeZoneResult.nGMTDiff = nGMTDiff;
            mTimeZoneResult.szTimeZoneString = szTimeZoneString;
        }
    }

    public TimeZoneResult getResult() {
        TimeZoneResult result = new TimeZoneResult();
        synchronized (this) {
            result.nGMTDiff = mTimeZoneResult.nGMTDiff;
            result.szTimeZoneString = mTimeZoneResult.szTimeZoneString;
        }
        return result;
    }

    public class TimeZoneResult {
        public int nGMTDiff;
        public String szTimeZoneString;
    }
}
