package com.dormenix.presenter.inter;

/** View side of the presenter of the same name: the callbacks the presenter makes. */
public interface RtSettingImageView extends RtBaseView {
    /**
     * Mode names for the list, and the index of the camera's current mode in it.
     */
    void getVideoModelCallBack(String[] modes, int model);
    void getVideoStatusCallBack(int wdr, int mirror, int flip);
    void setWDRCallback(boolean result);
    void setMirrorCallback(boolean result);
    void setFlipCallback(boolean result);
    void setVideoParamsCallBack(boolean result);
}
