/*
 * Downloads one SD card image for preview and reports success or failure to the view.
 * downLoadImage sends the request with tag 5 and starts a timeout, onSocketEvent takes the
 * downloadfile_res reply and opens the transfer on the given port, and the socket's result leads
 * to the finish command and the view callback.
 */
package com.dormenix.presenter;

import android.os.Bundle;
import android.widget.Toast;

import com.drasatix.Const;
import com.dormenix.other.SocketUtils;
import com.dormenix.presenter.inter.RtFileSDImageShowView;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件列表中SD卡的图片
 */

public class RtFileSDImageShowPresenter extends RtBasePresenter<RtFileSDImageShowView> {
    /**
     * Presenter for previewing a single SD card image, downloaded into the thumbnail folder's photo
     * folder (apart from the grid's thumbnails) under the name given by the caller.
     */
    RtFileSDImageShowView fileSDImageShowView;
    SocketUtils socketUtils;
    String downLoadFileName;
    // A tag of its own: the grid under this screen hears the same replies and takes 2 and 3 as its own.
    private static final int PREVIEW_TAG = 5;

    /**
     * Registered for events from construction until dettach.
     */
    public RtFileSDImageShowPresenter(RtFileSDImageShowView fileSDImageShowView) {
        super(fileSDImageShowView);
        this.fileSDImageShowView = fileSDImageShowView;
        EventBus.getDefault().register(this);

        socketUtils = new SocketUtils();
    }

    /**
     * An image already in the photo folder is not requested again and no callback is made;
     * otherwise its name is kept for the save path and the finish commands.
     */
    public void downLoadImage(String url) {
        File file = new File(Const.PHONE_PIC_THUMBNAIL_PATH + "/photo/" + url);
        if (file.exists()) {//判断文件是否存在
            return;
        } else {
            downLoadFileName = url;
            setTimeOut();
            rtDeviceCmdUtils.DownloadFile(url, 0, 2, PREVIEW_TAG);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSocketEvent(Bundle bundle) {
        String type = bundle.getString("socket_msg_type");
        if (type == null) {
            return;
        }

        if (type.equals("socket_send_faile") || type.equals("socket_connect_faile")) {

        } else if (type.equals("socket_download_file_faile") && bundle.getInt("tag") == PREVIEW_TAG) {//下载图片文件失败
            // Success and failure both send the finish command with the same value.
            rtDeviceCmdUtils.DownloadFileFinish(downLoadFileName, 2, PREVIEW_TAG);
            fileSDImageShowView.callBack_downLoadImage(false);
        } else if (type.equals("socket_download_file_success") && bundle.getInt("tag") == PREVIEW_TAG) {
            rtDeviceCmdUtils.DownloadFileFinish(downLoadFileName, 2, PREVIEW_TAG);
            fileSDImageShowView.callBack_downLoadImage(true);
        } else if (type.equals("socket_msg_receive")) {//接收到推送信息
            String message = bundle.getString("socket_msg_receive");
            JSONObject object;
            try {

                object = new JSONObject(message);
                String typeStr = object.getString("type");

                // The timeout is cancelled for any parsed reply, before the tag check, so a reply
                // for another tag also ends the wait.
                cancelTimeout();

                if ("downloadfile_res".equals(typeStr) && object.getInt("tag") == PREVIEW_TAG) {
                    int status = object.getInt("status");

                    if (status == 0x10f00) {
                        int port = object.getInt("port");

                        File file = new File(Const.PHONE_PIC_THUMBNAIL_PATH + "/photo");
                        if (!file.exists()) {
                            file.mkdirs();
                        }

                        String savePath = Const.PHONE_PIC_THUMBNAIL_PATH + "/photo/" + downLoadFileName;
                        // Rejects a save path that resolves outside the photo folder, for
                        // example one containing "..". The device is told the transfer has
                        // finished, and the download is reported as failed.
                        if (!isInsideFolder(Const.PHONE_PIC_THUMBNAIL_PATH + "/photo", savePath)) {
                            rtDeviceCmdUtils.DownloadFileFinish(downLoadFileName, 2, PREVIEW_TAG);
                            fileSDImageShowView.callBack_downLoadImage(false);
                            return;
                        }
                        socketUtils.downLoadFile(port, savePath, PREVIEW_TAG);
                    } else if (status == 0x10f01) {

                        // For this status the view is told the image is ready without any
                        // transfer.
                        fileSDImageShowView.callBack_downLoadImage(true);

                    } else {
                        // Other statuses only show a toast; the view gets no callback.
                        Toast.makeText(fileSDImageShowView.getMyContext(), "预览失败", Toast.LENGTH_LONG).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The separator is appended
     * so /x/photo2/a.jpg does not pass for /x/photo, and the folder itself fails as well. An
     * IOException counts as outside.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void dettach() {
        super.dettach();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onTimeOut() {
        // The timeout only shows a toast; the view gets no callback.
        Toast.makeText(fileSDImageShowView.getMyContext(), "超时", Toast.LENGTH_SHORT).show();
    }
}
