package com.dormenix.presenter.inter;

/** View side of the presenter of the same name: the callbacks the presenter makes. */
public interface RtFileSDVideoPlayView extends RtBaseView {
    void onLoading();
    void onLoadEnd(String url);
    void onProgress(int progress);
    void onProgressMax(int max);
    /**
     * These two are queries: the presenter reads values from the view rather than reporting to it.
     */
    int getProgressPts();
    int getCurrentProgress();
    void onPlayEnd();
    void getCurrentPtsCallBack(int curPts);
    void totalFramePtsCallBack(int totalPts);
    void seekToPtsStart();
    void seekToPtsStatusCallBack(int success);
}
