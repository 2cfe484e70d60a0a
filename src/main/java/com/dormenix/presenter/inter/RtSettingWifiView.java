package com.dormenix.presenter.inter;

/** View side of the presenter of the same name: the callbacks the presenter makes. */
public interface RtSettingWifiView extends RtBaseView {
    /**
     * Channel, network name and password as read from the camera.
     */
    void getWifiParamsCallBack(int wifiChannel, String ssid, String pwd);
    void setWifiParamsCallBack(boolean result);
}
