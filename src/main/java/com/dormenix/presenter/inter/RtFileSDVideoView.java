/*
 * Callbacks the presenter makes to its screen about the video list, its further pages, downloads,
 * deletes, the card and timeouts. Lists arrive as strings and outcomes as booleans, and
 * getMyContext comes from RtBaseView.
 */
package com.dormenix.presenter.inter;

import java.util.ArrayList;

/** View side of the presenter of the same name: the callbacks the presenter makes. */
public interface RtFileSDVideoView extends RtBaseView {
    void callBack_getVideoListBegin();
    void callBack_getVideoList(ArrayList<String> list);
    void callBack_loadMoreVideoList(ArrayList<String> list);
    void callBack_downLoadReadyEnd(String fileUrl);
    void callback_deleteingFile();
    void callback_downFileStatus(boolean status);
    void callback_deleteFileStatus(boolean status);
    void callBack_downLoadReadyBegin();
    void callBack_getVideoListNoSDCard();
    void callBack_getVideoListReadSDCard();
    void callBack_downLoadVideo(boolean status);
    void callBack_downLoadPercent(int percent);
    void callBack_downLoadVideoThumbnail(boolean status);
    void callBack_getDataTimeOut();
    void callBack_loadVideoMore(ArrayList<String> list);
}
