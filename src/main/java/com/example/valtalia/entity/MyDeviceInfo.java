/*
 * Process-wide holder of six device status strings, filled by setResult and read as a copy through
 * getResult. Both methods lock on the instance, so a reader sees all six values from one update.
 */
package com.example.valtalia.entity;

public class MyDeviceInfo {
    public static MyDeviceInfo mDeviceInfo;
    DeviceResult mDeviceResult;

    public static MyDeviceInfo Instant() {
        // Built on the first call; later calls return the same object.
        if (mDeviceInfo==null){
            mDeviceInfo = new MyDeviceInfo();
        }
        return mDeviceInfo;
    }
    public MyDeviceInfo() {
        mDeviceResult = new DeviceResult();
    }

    public void setResult(String deviceType, String firmVersion, String manuFacture, String totalSpace, String freeSpace, String battery) {
        // All six fields change inside one lock, so a concurrent getResult gets either every old
        // value or every new one.
        synchronized (this) {
            mDeviceResult.deviceType = deviceType;
            mDeviceResult.firmVersion = firmVersion;
            mDeviceResult.manuFacture = manuFacture;
            mDeviceResult.totalSpace = totalSpace;
            mDeviceResult.freeSpace = freeSpace;
            mDeviceResult.battery = battery;
        }
    }

    public DeviceResult getResult() {
        // A fresh DeviceResult is returned, so callers may change it without touching the stored
        // one.
        DeviceResult result = new DeviceResult();
        synchronized (this) {
            result.deviceType = mDeviceResult.deviceType;
            result.firmVersion = mDeviceResult.firmVersion;
            result.manuFacture = mDeviceResult.manuFacture;
            result.totalSpace = mDeviceResult.totalSpace;
            result.freeSpace = mDeviceResult.freeSpace;
            result.battery = mDeviceResult.battery;
        }
        return result;
    }
}
