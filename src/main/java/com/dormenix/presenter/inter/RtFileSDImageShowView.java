package com.dormenix.presenter.inter;

/** View side of the presenter of the same name: the callbacks the presenter makes. */
public interface RtFileSDImageShowView extends RtBaseView {
    /**
     * Result of downloading the shown image: true on success.
     */
    void callBack_downLoadImage(boolean isDownLoadSuccess);
}
