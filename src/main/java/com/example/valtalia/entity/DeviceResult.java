/*
 * Plain holder for device status values, all kept as strings.
 */
package com.example.valtalia.entity;

public class DeviceResult {
    public String deviceType;
    public String firmVersion;
    public String manuFacture;
    public String totalSpace;
    public String freeSpace;
    public String battery;
}
