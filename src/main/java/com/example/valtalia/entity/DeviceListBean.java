/*
 * Holds a device-list reply: the items plus an error code and text, with a toString that prints
 * each item numbered on its own line.
 */
package com.example.valtalia.entity;

import java.util.List;

public class DeviceListBean {

    public List<DeviceListItemBean> device_list;
    public int errcode;
    public String errinfo;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // device_list must be set here; each item comes out as "0:..." followed by " \n".
        for (int i = 0; i < device_list.size(); i++) {
            builder.append(i + ":");
            builder.append(device_list.get(i).toString());
            builder.append(" \n");
        }
        return "ShareDeviceListBean{" +
                "device_list=" + builder.toString() +
                ", errcode=" + errcode +
                ", errinfo='" + errinfo + '\'' +
                '}';
    }
}
