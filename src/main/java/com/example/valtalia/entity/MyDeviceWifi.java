package com.example.valtalia.entity;

public class MyDeviceWifi {
    /**
     * Eager shared instance; the field names are reused from the sensitivity holder but hold Wi-Fi
     * data.
     */
    public static MyDeviceWifi myRecodeMode = new MyDeviceWifi();;
    DeviceWifiResult mBodySensityResult;

    public static MyDeviceWifi Instant() {
        return myRecodeMode;
    }
    public MyDeviceWifi() {
        mBodySensityResult = new DeviceWifiResult();
    }

    public void setResult(String ssid) {
        synchronized (this) {
            mBodySensityResult.ssid= ssid;
        }
    }

    /**
     * Copies the SSID under the lock; the returned object is the caller's own.
     */
    public DeviceWifiResult getResult() {
        DeviceWifiResult result = new DeviceWifiResult();
        synchronized (this) {
            result.ssid = mBodySensityResult.ssid;
        }
        return result;
    }

    public class DeviceWifiResult {
        public String ssid;
    }
}
