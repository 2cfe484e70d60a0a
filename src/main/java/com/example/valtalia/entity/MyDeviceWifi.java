/*
 * Process-wide holder of one Wi-Fi SSID string. Writes and reads lock on the instance, and
 * getResult returns a new copy; the SSID stays null until setResult runs.
 */
package com.example.valtalia.entity;

public class MyDeviceWifi {
    public static MyDeviceWifi myDeviceWifi = new MyDeviceWifi();
    DeviceWifiResult mDeviceWifiResult;

    public static MyDeviceWifi Instant() {
        return myDeviceWifi;
    }
    public MyDeviceWifi() {
        mDeviceWifiResult = new DeviceWifiResult();
    }

    public void setResult(String ssid) {
        synchronized (this) {
            mDeviceWifiResult.ssid= ssid;
        }
    }

    public DeviceWifiResult getResult() {
        DeviceWifiResult result = new DeviceWifiResult();
        synchronized (this) {
            result.ssid = mDeviceWifiResult.ssid;
        }
        return result;
    }

    public class DeviceWifiResult {
        public String ssid;
    }
}
