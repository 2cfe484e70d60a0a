/*
 * Lists the JPEG images on the device's SD card, fetches their thumbnails one at a time, and
 * downloads full images or deletes files on request. Commands go out through rtDeviceCmdUtils, and
 * each reply arrives as an EventBus Bundle in onSocketEvent on the main thread, which drives the
 * next step. An index reply either carries the items inline or gives a port from which a worker
 * thread reads the index file, parses it and reports the list. Indices into that list are pushed
 * onto a stack, and a Handler-posted runnable pops them, asking for one missing thumbnail at a
 * time while isDownVideoThumbnail marks it in flight until the device answers the finish command.
 * A full download clears that stack and waits for the flag to drop before asking for the image.
 */
package com.dormenix.presenter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.drasatix.Const;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rt_ufo_together.R;
import com.bravador.RTDeviceCmd;
import com.dormenix.other.FileUtils;
import com.dormenix.other.LogUtils;
import com.dormenix.other.SocketUtils;
import com.dormenix.other.SystemUtils;
import com.dormenix.presenter.inter.RtFileSDImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件列表中SD卡的图片
 */

public class RtFileSDImagePresenter extends RtBasePresenter<RtFileSDImageView> {
    RtFileSDImageView fileSDImageView;
    SocketUtils socketUtils;

    /**
     * Device paths of the listed images, in listing order; stack entries are indexes into it, and
     * it is replaced on each new listing.
     */
    ArrayList<String> list;
    int fileSize = 0;
    int returnImagesListTimes = 0;
    int recvSize = 0;
    /**
     * Stream of the index file being written by the list worker; kept in a field so dettach can
     * close it if the worker is still writing.
     */
    FileOutputStream output = null;

    /**
     * Device path of the latest request, full image or thumbnail; replies and finish commands take
     * the file name from it, so whichever request set it last decides.
     */
    String downLoadFileName;
    /**
     * Local path of the last full image, handed to SystemUtils.mediaRefresh when its download
     * succeeds.
     */
    String downLoadFilePath;

    private static final int IMAGE_TAG = 2;//下载图片
    private static final int IMAGE_THUMBNAIL_TAG = 3;//下载图片缩略图

    /**
     * True while a thumbnail request is outstanding and while stopped; volatile because the thread
     * in downLoadImageFile spins on it while main-thread events clear it.
     */
    volatile boolean isDownVideoThumbnail = false;
    boolean isGetVideoThumbnail = true;

    Handler getVideoThumbnailHandler;
    /**
     * Indices into list still waiting for thumbnails; the top one is handled first.
     */
    Stack<Integer> stack = new Stack<>();

    GetImageThumbnailRunnable getImageThumbnailRunnable;

    public DisplayImageOptions options;

    /**
     * Set between onStop and onStart; socket events are dropped while it is true.
     */
    boolean isStop = false;
    boolean isDeleteingFile = false;//判断是否在删除文件

    public RtFileSDImagePresenter(RtFileSDImageView fileSDImageView) {
        super(fileSDImageView);
        this.fileSDImageView = fileSDImageView;
        // Registration starts here, so replies can reach the presenter from construction on;
        // dettach unregisters.
        EventBus.getDefault().register(this);

        socketUtils = new SocketUtils();
        // The no-argument Handler binds to the Looper of the thread that builds the presenter; the
        // thumbnail runnable and the list worker's toast run through it.
        getVideoThumbnailHandler = new Handler();
        getImageThumbnailRunnable = new GetImageThumbnailRunnable();

        // Images are cached in memory only and decoded as RGB_565, two bytes per pixel; the
        // launcher icon shows while loading, for an empty URI and on failure.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_launcher) // resource or drawable
                .showImageForEmptyUri(R.mipmap.ic_launcher) // resource or drawable
                .showImageOnFail(R.mipmap.ic_launcher) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * 设置需要显示缩略图的栈
     * @param visibleItemPosition
     * @param visibleItemCount
     * @param totalItemCount
     */
    public void setResetStack(int visibleItemPosition, int visibleItemCount, int totalItemCount) {
        // Replaces the queue with the visible rows, pushed from last to first so the first visible
        // row is on top. Example: position 10 and count 3 push 12, 11, 10, and index 10 is handled
        // first.
        synchronized (stack) {
            stack.clear();
            for (int i = visibleItemCount + visibleItemPosition - 1; i >= visibleItemPosition; i--) {
                stack.push(i);
            }

            LogUtils.getInstance().printD("栈中的元素是:" + stack);
            startToGetVideoThumbnail();
        }
    }

    /**
     * 获取SD卡当前的图片的列表
     */
    public boolean getSDImageList() {

        // Returns false with nothing sent when the device is not connected; otherwise the answer
        // arrives later as getindexfile_res.
        if (!RTDeviceCmd.checkConnectState()) {
            return false;
        }

        Calendar calendar = Calendar.getInstance();
        int y = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so adding 1 sends today's month as 1 to 12.
        int m = calendar.get(Calendar.MONTH)+1;
        int d = calendar.get(Calendar.DAY_OF_MONTH);

        rtDeviceCmdUtils.GetIndexFile(1, y, m, d);
        return true;
    }

    /**
     * 删除文件
     */
    public void deleteFile(String path) {
        // Only one delete at a time: the flag is cleared by the deletefile_res reply or by
        // onTimeOut.
        if (isDeleteingFile) {//如果正在删除文件
            fileSDImageView.callBack_deleteingFile();
            return;
        }

        openProgressDialog();
        isDeleteingFile = true;
        rtDeviceCmdUtils.DeleteFile(path, 2);
    }

    /**
     * 下载图片文件
     *
     * @param url
     */
    public void downLoadImageFile(final String url) {
        downLoadFileName = url;

        openProgressDialog();

        File file = new File(Const.PHONE_SNAPSHOT_PATH + "/" + downLoadFileName);
        if (!file.exists()) {//判断文件是否存在
            // With the queue empty the runnable asks for no new thumbnail, so only the one already
            // in flight can hold up the loop below.
            stack.clear();

            // Busy-waits until the thumbnail in flight is finished, on a thread of its own: the
            // flag is cleared by main-thread events.
            new Thread(new Runnable() {
                @Override
                public void run() {
            while (isDownVideoThumbnail) {
                if (!isDownVideoThumbnail) {
                    break;
                }
            }

            // Sent from the spinning thread once no thumbnail is in flight; the device answers
            // with downloadfile_res carrying tag 2.
            rtDeviceCmdUtils.DownloadFile(downLoadFileName, 0, 2, IMAGE_TAG);
                }
            }).start();
        } else {//文件已存在,复制到新的文件名

            // A local copy already exists, so it is duplicated under the next free name, for
            // example a.jpg to a(1).jpg, while downLoadFilePath keeps the source path.
            downLoadFilePath = Const.PHONE_SNAPSHOT_PATH + "/" + downLoadFileName;
            String path = Const.PHONE_SNAPSHOT_PATH + "/" + downLoadFileName;
            String name = path.substring(path.lastIndexOf("/") + 1);
            String[] array = getFileSaveName(Const.PHONE_SNAPSHOT_PATH + "/" + name, ".jpg").split("/");
            name = array[array.length - 1];

            FileUtils.fileChannelCopy(file, new File(Const.PHONE_SNAPSHOT_PATH + "/" + name), IMAGE_TAG);
        }
    }

    /**
     * Lets events and thumbnail runs through again after onStop.
     */
    public void onStart() {
        isStop = false;
        isDownVideoThumbnail = false;
    }

    /**
     * Setting the in-flight flag makes startToGetVideoThumbnail and the runnable return early
     * while stopped.
     */
    public void onStop() {
        isStop = true;
        isDownVideoThumbnail = true;
    }

    /**
     * Receives every Bundle posted on the bus, including ones meant for other presenters; replies
     * are told apart by type and tag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSocketEvent(Bundle bundle) {

        if (isStop) {
            return;
        }

        String type = bundle.getString("socket_msg_type");
        if (type == null) {
            return;
        }

        if (type.equals("socket_send_faile") || type.equals("socket_connect_faile")) {

        } else if (type.equals("socket_download_file_faile")) {//下载图片文件失败
            closeProgressDialog();
            int tag = bundle.getInt("tag");
            // Sends the finish command with the tag of the failed transfer; for tag 3 the device's
            // downloadfilefinish_res reply is what clears the flag and moves on to the next
            // thumbnail.
            rtDeviceCmdUtils.DownloadFileFinish(downLoadFileName, 2, tag);

            if (tag == IMAGE_TAG) {
                fileSDImageView.callBack_downLoadImage(false);
                isDownVideoThumbnail = false;//如果请求数据失败时，继续下载下一帧
                // Every index is queued again with 0 on top; thumbnails already on disk are popped
                // without a request, so only missing ones are asked for, once something calls
                // startToGetVideoThumbnail.
                for (int i = list.size() - 1; i >= 0; i--) {
                    stack.push(i);
                }
            } else if (tag == IMAGE_THUMBNAIL_TAG) {
                fileSDImageView.callBack_downLoadImageThumbnail();
            }

        } else if (type.equals("socket_download_file_success")) {
            closeProgressDialog();
            int tag = bundle.getInt("tag");
            rtDeviceCmdUtils.DownloadFileFinish(downLoadFileName, 8, tag);

            if (tag == IMAGE_TAG) {
                fileSDImageView.callBack_downLoadImage(true);

                isDownVideoThumbnail = false;//继续下载下一帧
                Log.d("test", "downLoadFilePath=" + downLoadFilePath);
                SystemUtils.mediaRefresh(fileSDImageView.getMyContext(), downLoadFilePath);
                for (int i = list.size() - 1; i >= 0; i--) {
                    stack.push(i);
                }
            } else if (tag == IMAGE_THUMBNAIL_TAG) {
                fileSDImageView.callBack_downLoadImageThumbnail();
            }
        } else if (type.equals("socket_msg_receive")) {//接收到推送信息
            String message = bundle.getString("socket_msg_receive");
            JSONObject object;
            try {

                object = new JSONObject(message);
                String typeStr = object.getString("type");
                int status = object.getInt("status");

                // Any parsed reply closes the progress dialog, whatever its type.
                closeProgressDialog();
                if ("deletefile_res".equals(typeStr)) {
                    isDeleteingFile = false;
                    if (status == 0x11100) {//成功
                        fileSDImageView.callBack_deleteFileStatus(true);

                        try {
                            // Pauses the main thread for one second before asking for the list
                            // again, which brings a new getindexfile_res.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        getSDImageList();
                    } else {
                        fileSDImageView.callBack_deleteFileStatus(false);
                    }

                } else if ("getindexfile_res".equals(typeStr)) {

                    // A reply that carries an inline "items" array is used directly, and the
                    // port-based index download is skipped; thumbnails are fetched as for an index.
                    if (object.has("items")) {
                        JSONArray array = object.getJSONArray("items");
                        list = new ArrayList<String>();
                        int size = array.length();

                        for (int j = 0; j < size; j++) {
                            JSONObject item = array.getJSONObject(j);
                            list.add(item.getString("recpath"));
                        }
                        fileSDImageView.callBack_getImageList(list);
                        for (int i = list.size() - 1; i >= 0; i--) {
                            stack.push(i);
                        }
                        startToGetVideoThumbnail();
                        return;
                    }


                    // A full card is reported but the listing goes on; only a missing card stops
                    // here. A reply without sdisfull throws JSONException, caught below, which
                    // ends the handling.
                    if (1 == object.getInt("sdisfull")) {//sd卡已满
                        fileSDImageView.callBack_sdFull();
                    } else if (status == 0x10e02) {//SD卡不存在
                        fileSDImageView.callBack_sd_noExist();
                        return;
                    }

                    // Port 0 means there is no index to fetch, reported as an empty list.
                    int port = object.getInt("port");
                    if (port == 0) {
                        fileSDImageView.callBack_getImageList(new ArrayList<String>());
                        return;
                    }

                    // The value is unused; a reply without seed still throws and is dropped.
                    object.getInt("seed");

                    // Only this status opens the index transfer; any other gives an empty list.
                    if (status == 0x10e00) {//0x10e00
                        openGetListSocket(port);
                    } else {
                        fileSDImageView.callBack_getImageList(new ArrayList<String>());
                    }
                } else if ("downloadfile_res".equals(typeStr)) {
                    // Tag 3 saves into the thumbnail folder under the last path segment; tag 2
                    // saves into the snapshot folder under the next free name.
                    if (status == 0x10f00) {
                        int tag = object.getInt("tag");
                        int port = object.getInt("port");

                        if (tag == IMAGE_THUMBNAIL_TAG) {
                            File thumbnailFile = new File(Const.PHONE_PIC_THUMBNAIL_PATH);
                            if (!thumbnailFile.exists()) {
                                thumbnailFile.mkdirs();
                            }
                            // The saved name is the one GetImageThumbnailRunnable checks, so this
                            // thumbnail is skipped on later passes.
                            socketUtils.downLoadFile(port, Const.PHONE_PIC_THUMBNAIL_PATH + "/" + downLoadFileName.substring(downLoadFileName.lastIndexOf("/") + 1), IMAGE_THUMBNAIL_TAG);
                        } else if (tag == IMAGE_TAG) {
                            openProgressDialog();

                            File snapshotFolder = new File(Const.PHONE_SNAPSHOT_PATH);
                            if (!snapshotFolder.exists()) {
                                snapshotFolder.mkdirs();
                            }

                            String path = Const.PHONE_SNAPSHOT_PATH + "/" + downLoadFileName.substring(downLoadFileName.lastIndexOf("/") + 1);
                            String[] array = getFileSaveName(path, ".jpg").split("/");
                            String name = array[array.length - 1];

                            // Kept for the media refresh that follows a successful transfer.
                            downLoadFilePath = Const.PHONE_SNAPSHOT_PATH + "/" + name;
                            socketUtils.downLoadFile(port, downLoadFilePath, IMAGE_TAG);
                        }


                    } else if (status == 0x10f01) {
                        // No port is used for this status: the image is loaded through ImageLoader
                        // by downLoadFileName on a new thread and written as a JPEG at quality
                        // 100, named by the current time to the second.
                        closeProgressDialog();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Bitmap bitmap = ImageLoader.getInstance().loadImageSync(downLoadFileName);

                                File appDir = new File(Const.PHONE_SNAPSHOT_PATH);
                                if (!appDir.exists()) {
                                    appDir.mkdirs();
                                }
                                Date nowTime = new Date(System.currentTimeMillis());
                                SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                                String fileName = timeFormatter.format(nowTime);
                                File file = new File(appDir, fileName + ".jpg");
                                try {
                                    FileOutputStream fos = new FileOutputStream(file);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                    fos.flush();
                                    fos.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();

                    } else if (object.optInt("tag") == IMAGE_THUMBNAIL_TAG) {
                        // A failed thumbnail request is no longer in flight; the next one goes.
                        isDownVideoThumbnail = false;
                        startToGetVideoThumbnail();
                    } else {
                        // Any other status for a full image reports failure to the view.
                        fileSDImageView.callBack_downLoadImage(false);
                    }
                } else if ("downloadfilefinish_res".equals(typeStr)) {
                    // For thumbnails this finish reply is the step that clears the in-flight flag
                    // and starts the next request.
                    int tag = object.getInt("tag");

                    if (tag == IMAGE_THUMBNAIL_TAG) {
                        isDownVideoThumbnail = false;
                        startToGetVideoThumbnail();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns path if no file is there; otherwise tries (1) to (9) before pattern, for example
     * /s/a.jpg to /s/a(1).jpg, and returns the first free one. When all nine exist the (9) name is
     * returned. String.replace changes every occurrence of pattern, and a path without it comes
     * back unchanged.
     */
    private String getFileSaveName(String path, String pattern) {
        File file = new File(path);
        if (file.exists()) {
            String temPath = path;
            for (int i = 1; i < 10; i++) {
                temPath = path.replace(pattern, "(" + i + ")" + pattern);
                File file2 = new File(temPath);
                if (!file2.exists()) {
                    return temPath;
                }
            }
            return temPath;
        } else {
            return path;
        }
    }

    /**
     * Fetches the index file on a worker thread: connects to the device at the given port, writes
     * the payload to Const.pic_file_index_path, then parses it. Failing to open the socket, its
     * stream or the file ends the thread with no callback.
     */
    private void openGetListSocket(final int port) {

        new Thread(new Runnable() {

            public void run() {
                Socket socket = null;
                try {
                    socket = new Socket(Const.sonix_ip, port);
                    // Reads may block up to 1,000,000 ms, about 16.7 minutes, before timing out.
                    socket.setSoTimeout(1000000);
                    socket.setTcpNoDelay(true);

                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                InputStream input = null;
                try {
                    input = socket.getInputStream();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                // Each read takes at most 64000 bytes.
                byte[] buf = new byte[64000];
                int num = 0;

                File fileFolder = new File(Const.FILE_FOLDER);
                if (!fileFolder.exists()) {
                    fileFolder.mkdirs();
                }

                try {
                    output = new FileOutputStream(Const.pic_file_index_path);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                    return;
                }

                int file_size = 0;
                int cont = 0;
                boolean isFirst = true;
                int temp = 0;
                try {
                    while ((num = input.read(buf)) != -1) {
                        Log.d("test", "file_size=" + file_size + "  num=" + num);

                        if (isFirst) {
                            // 首包前4个字节为文件长度(大端)
                            for (int i = 0; i < num; i++) {
                                // Signed bytes are moved into 0 to 255, for example -24 becomes
                                // 232; a 4-byte first read of 0, 0, 3, 232 gives a length of
                                // 3*256+232 = 1000.
                                temp = buf[i];
                                if (temp < 0) {
                                    temp += 256;
                                }
                                file_size += temp * (Math.pow(256, 3 - i));
                            }

                            // A zero length ends the read; cont is then 0, so the check after the
                            // loop still goes on to parse the file.
                            if (file_size == 0) {
                                break;
                            }

                            // A first read of just the header writes nothing; otherwise the bytes
                            // after the header start the file.
                            if (num == 4) {
                                isFirst = false;
                                continue;
                            } else {
                                isFirst = false;
                                byte[] br = new byte[num - 4];
                                System.arraycopy(buf, 4, br, 0, num - 4);
                                cont += (num - 4);
                                output.write(br);
                            }
                        } else {
                            byte[] br = new byte[num];
                            System.arraycopy(buf, 0, br, 0, num);
                            cont += num;
                            output.write(br);
                        }

                        // Stops as soon as the declared length has been written, without waiting
                        // for the device to close.
                        if (cont == file_size) {
                            break;
                        }
                    }

                    socket.close();
                    if (input != null) {
                        input.close();
                    }

                    if (output != null) {
                        output.close();
                        output = null;
                    }

                    // If the stream ends with fewer bytes than declared, an empty list is reported
                    // instead of parsing.
                    if (cont >= file_size) {
                        readFileGetVideoList();
                    } else {
                        fileSDImageView.callBack_getImageList(new ArrayList<String>());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    private void readFileGetVideoList() {

        // Runs on the list worker thread; the finish command for the index is sent before any
        // parsing.
        rtDeviceCmdUtils.DownloadFileFinish("filelist.txt", 7, 0);

        File file = new File(Const.pic_file_index_path);
        // A missing index file is only logged; the view gets no callback.
        if (!file.exists()) {
            Log.e("test", "文件列表不存在");
            return;
        }

        if (list != null) {
            list.clear();
            list = null;
        }

        list = new ArrayList<String>();

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis));
            String line = "";

            list = new ArrayList<String>();
            while (line != null) {
                try {
                    line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }

                    // Only the first comma-separated field is used. Checks go in order, txt, then
                    // error, then .jpg or .jpeg, and any other line is dropped.
                    String[] array = line.split(",");
                    if (array[0].contains("txt")) {
                        continue;
                    } else if (array[0].contains("error")) {
                        // A missing card is reported and parsing goes on with the next line.
                        if (array[0].contains("exist")) {
                            fileSDImageView.callBack_sd_noExist();
                        } else if (array[0].contains("reading")) {
                            // This runs on the list's worker thread; the toast is shown on the main one.
                            getVideoThumbnailHandler.post(new Runnable() {
                                @Override
                                public void run() {
                            Toast.makeText(fileSDImageView.getMyContext(), R.string.sdcard_is_reading, Toast.LENGTH_SHORT).show();
                                }
                            });
                            // Returns without reporting a list or queuing thumbnails.
                            return;
                        }
                        continue;
                    } else if (array[0].contains(".jpg") || array[0].contains(".jpeg")) {
                        list.add(array[0]);
                        Log.d("test", "" + array[0]);
                    }
                } catch (Exception e) {
                    // A failing line is skipped and reading continues.
                    e.printStackTrace();
                }
            }

            // Called from the worker thread, not the main thread.
            fileSDImageView.callBack_getImageList(list);

            bufferedReader.close();
            fis.close();

            // Every index is queued with 0 on top, so thumbnails come in list order.
            if (list.size() > 0) {
                for (int i = list.size() - 1; i >= 0; i--) {
                    stack.push(i);
                }
                startToGetVideoThumbnail();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules one run 100 ms later when thumbnails are enabled, none is in flight and the queue
     * is not empty. Each call posts again, so several runs can be pending; the in-flight check at
     * the top of the runnable lets only the first that sends a request do so.
     */
    public synchronized void startToGetVideoThumbnail() {
        if (!isGetVideoThumbnail) {
            LogUtils.getInstance().printD("--------isGetVideoThumbnail-------");
            return;
        }
        if (isDownVideoThumbnail) {
            LogUtils.getInstance().printD("--------isDownVideoThumbnail-------");
            return;
        }
        if (stack.size() > 0) {
            synchronized (getVideoThumbnailHandler) {
                getVideoThumbnailHandler.postDelayed(getImageThumbnailRunnable, 100);
            }
        }
    }

    /**
     * Pops queued indices whose thumbnail is already on disk and, at the first missing one, asks
     * the device for it with tag 3 and sets the in-flight flag, leaving the rest queued. It stops
     * without popping when the top index is past the list, for example 12 when a reload left 10
     * entries.
     */
    private final class GetImageThumbnailRunnable implements Runnable {

        @Override
        public void run() {
            if (isDownVideoThumbnail) {
                LogUtils.getInstance().printD("--------isDownVideoThumbnail-----2--");
                return;
            }
            try {

                int size = stack.size();
                for (int i = 0; i < size; i++) {
                    if (list == null) {
                        return;
                    }

                    if (stack.peek() >= list.size()) {
                        return;
                    }

                    // From here the later replies and finish commands use this thumbnail's path.
                    downLoadFileName = list.get(stack.peek());
                    stack.pop();

                    File file = new File(Const.PHONE_PIC_THUMBNAIL_PATH + "/" + downLoadFileName.substring(downLoadFileName.lastIndexOf("/") + 1));
                    if (!file.exists()) {//判断缩略图是否存在
                        isDownVideoThumbnail = true;
                        rtDeviceCmdUtils.DownloadFile(downLoadFileName, 0, 8, IMAGE_THUMBNAIL_TAG);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An error clears the flag so the next start call can try again.
                isDownVideoThumbnail = false;
            }
        }
    }

    /**
     * Stops events, drops a pending thumbnail run and the timeout, and closes the index file if
     * the worker is still writing it.
     */
    @Override
    public void dettach() {
        super.dettach();

        EventBus.getDefault().unregister(this);
        getVideoThumbnailHandler.removeCallbacks(getImageThumbnailRunnable);
        cancelTimeout();

        if (output != null) {
            try {
                output.close();
                output = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lets deletes be tried again after a timeout, then reports it to the view.
     */
    @Override
    public void onTimeOut() {
        isDeleteingFile = false;
        fileSDImageView.callBack_getDataTimeOut();
    }
}
