package com.dormenix.presenter.inter;

/** View side of the presenter of the same name: the callbacks the presenter makes. */
public interface RtFilePhoneVideoPlayView extends RtBaseView {
    void callBack_totalFramePts(int totalFramePts);
    /**
     * Result of a seek whose start callBack_seekToPtsStart announced.
     */
    void callBack_seekToPtsStatus(int status);
    void callBack_seekToPtsStart();
    void callBack_onLoadEnd();
    void callBack_onLoading();
    void callBack_playEnd();
}
