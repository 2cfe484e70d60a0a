package com.dormenix.presenter.inter;

import java.io.File;
import java.util.ArrayList;

/** View side of the presenter of the same name: the callbacks the presenter makes. */
public interface RtFilePhoneVideoView extends RtBaseView {
    /**
     * Only the folder name; the files arrive separately through callBack_loadVideos.
     */
    void callBack_videoFolder(String videoFolderStr);
    void callBack_loadVideos(ArrayList<File> videoFiles);
}
