package com.dormenix.presenter.inter;

/** View side of the presenter of the same name: the callbacks the presenter makes. */
public interface RtSettingDeviceView extends RtBaseView {
    /**
     * The power frequency and two version strings, as read from the camera.
     */
    void getDeviceParamsCallBack(int frequency, String iqVersion, String fwVersion);
    void setPowerFrequencyCallBack(boolean result);
    void updateCallBack(boolean result);
    void uploadCallBack(boolean result);
    void uploadingCallBack();
    void getOSDStatusCallBack(int switchOn, String str);
    void setOSDStatusCallBack(int def);
    void setOSDStringCallBack(boolean result);
    void resetToDefaultCallBack(boolean result);
}
