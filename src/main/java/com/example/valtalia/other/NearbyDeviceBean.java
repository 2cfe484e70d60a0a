package com.example.valtalia.other;

/** A camera found by the LAN search: its uid and IP. */
public class NearbyDeviceBean {
    /**
     * Both fields are null until they are set.
     */
    private String deviceUid;
    private String deviceIp;

    public String getDeviceUid() {
        return deviceUid;
    }

    public void setDeviceUid(String deviceUid) {
        this.deviceUid = deviceUid;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }
}
