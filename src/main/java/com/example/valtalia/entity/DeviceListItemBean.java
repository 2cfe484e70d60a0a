package com.example.valtalia.entity;

/** One entry of a DeviceListBean's device_list. */
public class DeviceListItemBean {
}
