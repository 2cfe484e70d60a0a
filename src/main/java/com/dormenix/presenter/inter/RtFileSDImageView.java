package com.dormenix.presenter.inter;

import java.util.ArrayList;

/** View side of the presenter of the same name: the callbacks the presenter makes. */
public interface RtFileSDImageView extends RtBaseView {
    void callBack_getVideoListBegin();
    void callBack_getImageList(ArrayList<String> list);
    void callBack_downLoadImage(boolean isDownLoadSuccess);
    void callBack_getDataTimeOut();
    void callBack_downLoadImageThumbnail();
    void callBack_deleteingFile();
    void callBack_sdFull();
    void callBack_sd_noExist();
    /**
     * Result of the delete whose start callBack_deleteingFile announced.
     */
    void callBack_deleteFileStatus(boolean isDeleteSuccess);
}
