package com.dormenix.presenter.inter;

import java.io.File;
import java.util.ArrayList;

/** View side of the presenter of the same name: the callbacks the presenter makes. */
public interface RtFilePhoneImageView extends RtBaseView {
    /**
     * Only the folder name; the files arrive separately through callBack_loadImages.
     */
    void callBack_imageFolder(String folderName);
    void callBack_loadImages(ArrayList<File> files);
}
