package com.example.valtalia.other;

/** Row of the "lastimg" database: the last picture saved for a device. */
public class HttpDeviceImageBean {
    /**
     * The device that the saved picture belongs to.
     */
    private String deviceId;
    private String imageUrl;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
