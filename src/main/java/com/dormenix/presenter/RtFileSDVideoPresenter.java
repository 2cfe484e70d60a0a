/*
 * Lists the recordings on the device's SD card and downloads recordings and their thumbnails to
 * the phone, acting on replies that arrive as EventBus bundles. Commands go out through
 * rtDeviceCmdUtils, and onSocketEvent routes each reply by its type and tag: it starts socket or
 * FTP transfers and reports results to the view. The file list arrives as a length-prefixed byte
 * stream that startReceiveVideoInfo writes to a local file, and readFileGetVideoList then parses
 * that file and fills a stack of list indices. Thumbnails are then fetched one at a time, and each
 * finish or failure reply calls startToGetVideoThumbnail to schedule the next. The constructor
 * registers with EventBus, so dettach must be called to unregister and stop pending work.
 */
package com.dormenix.presenter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.drasatix.Const;
import com.rt_ufo_together.R;
import com.bravador.RTDeviceCmd;
import com.dormenix.other.DownLoadUtils;
import com.dormenix.other.LogUtils;
import com.dormenix.other.SocketUtils;
import com.dormenix.other.SystemUtils;
import com.dormenix.presenter.inter.RtFileSDVideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RtFileSDVideoPresenter extends RtBasePresenter<RtFileSDVideoView> {
    /**
     * Tags are sent with download requests and come back in the replies, so onSocketEvent can tell
     * a recording transfer (3) from a thumbnail transfer (4).
     */
    static final int VIDEO_TAG = 3;
    static final int VIDEO_THUMBNAIL_TAG = 4;
    RtFileSDVideoView fileSDVideoView;
    SocketUtils socketUtils;
    /**
     * State for receiving the file list: fileSize is the length from the stream header, recvSize
     * is the count of payload bytes written so far, and returnVideoListTimes is zero only while
     * the next chunk is expected to start with a header.
     */
    int fileSize = 0, returnVideoListTimes = 0, recvSize = 0;
    FileOutputStream output = null;
    /**
     * Device paths parsed from the file list; the thumbnail runnable reads it through the indices
     * held in stack.
     */
    ArrayList<String> list;
    Handler getVideoThumbnailHandler;
    GetVideoThumbnailRunnable getVideoThumbnailRunnable;
    /**
     * isDownVideoThumbnail keeps thumbnail requests to one at a time. isGetVideoThumbnail is
     * cleared while a recording download is in progress, and a failed thumbnail reply checks it
     * before reporting anything.
     */
    boolean isDownVideoThumbnail = false, isGetVideoThumbnail = true;
    String downLoadFileName = "", downLoadFileNamePath = "";
    /**
     * Indices into list, with the next thumbnail to fetch on top; setResetStack and
     * readFileGetVideoList fill it, and the runnable pops it.
     */
    Stack<Integer> stack = new Stack<>();
    boolean isDeleteingFile = false;//正在删除录像标志
    boolean isStop = false;

    public RtFileSDVideoPresenter(RtFileSDVideoView view) {
        super(view);
        fileSDVideoView = view;
        EventBus.getDefault().register(this);
        // The handler is created here, so queued thumbnail runnables run on the looper of the
        // thread that builds the presenter.
        getVideoThumbnailHandler = new Handler();
        getVideoThumbnailRunnable = new GetVideoThumbnailRunnable();
        socketUtils = new SocketUtils();
        isStop = false;

        SystemUtils.verifyStoragePermissions((Activity) fileSDVideoView.getMyContext());
        isGetVideoThumbnail = false;
    }

    //重置出栈
    public void setResetStack(int num, int lastPosition, int listSize) {
        synchronized (stack) {
            stack.clear();
            for (int i = num + lastPosition - 1; i >= num; i--) {
                stack.push(i);
            }
            LogUtils.getInstance().printD("栈中的元素是:" + stack);
            startToGetVideoThumbnail();
        }
    }

    //获取sd卡视频列表
    public boolean getSDVideoList() {
        // Returns false without changing any state when the device is not connected, so callers
        // can tell that no request was sent.
        if (!RTDeviceCmd.checkConnectState()) return false;
        setTimeOut();
        fileSDVideoView.callBack_getVideoListBegin();
        // The counters are reset so that the next binary chunk is parsed as a new stream with a
        // 4-byte length header.
        returnVideoListTimes = 0;
        fileSize = 0;
        recvSize = 0;
        //获取当前日期
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so 1 is added to send the usual month number.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        rtDeviceCmdUtils.GetVideoList(year, month, day);
        return true;
    }

    public void deleteFile(String fileName) {
        // Only one delete can be in progress. The flag is cleared by the deletefile_res reply or
        // by onTimeOut.
        if (isDeleteingFile) {
            fileSDVideoView.callback_deleteingFile();
            return;
        }
        openProgressDialog();
        rtDeviceCmdUtils.DeleteFile(fileName, 0);
        isDeleteingFile = true;
        setTimeOut();
    }

    /**
     * Runs on a new thread. It requests the recording, then copies the cached thumbnail of that
     * recording into the downloaded-thumbnail folder and asks the media scanner to index the copy.
     */
    public void downLoadVideo(final String filename) {
        downLoadFileName = filename;
        // Clearing the flag and the stack stops the thumbnail chain, so the thumbnail transfer
        // does not compete with the recording transfer.
        isGetVideoThumbnail = false;
        stack.clear();//清空出栈的元素
        new Thread(new Runnable() {
            @Override
            public void run() {
                fileSDVideoView.callBack_downLoadReadyBegin();
                fileSDVideoView.callBack_downLoadReadyEnd(filename);
                rtDeviceCmdUtils.DownloadFile(filename, 0, 0, VIDEO_TAG);


                String toFile = filename;
                Log.d("zsr", "toFile: filename = " + filename);

                File downThumbFile = new File(Const.PHONE_RECORD_DOWNSD_THUMBNAIL_PATH);
                if (!downThumbFile.exists()) {
                    downThumbFile.mkdirs();
                    Log.d("zsr", "toFile: 不存在");
                } else {
                    Log.d("zsr", "toFile: 存在");
                }
                // Every "mp4" or "avi" in the name becomes "jpg", not only the extension.
                toFile = toFile.replace("mp4", "jpg").replace("avi", "jpg");
                File dirFile = new File(Const.PHONE_RECORD_THUMBNAIL_PATH);
                // list() is null when the thumbnail folder is missing or unreadable, and in that
                // case no copy is attempted.
                if (dirFile.list() != null) {
                    Log.d("zsr", "listFiles: 文件夹不为空");
                    String oldPath = dirFile + "/" + toFile;
                    String newPath = downThumbFile + "/" + toFile;
                    Log.d("zsr", "toFile: oldPath = " + oldPath + ", newPath = " + newPath);
                    copyFile(oldPath, newPath);
                }
                SystemUtils.mediaRefresh(fileSDVideoView.getMyContext(), Const.PHONE_RECORD_DOWNSD_THUMBNAIL_PATH + "/" + toFile);

            }
        }).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSocketEvent(Bundle bundle) {
        String msgType = bundle.getString("socket_msg_type");
        if (msgType == null) return;
        // Send and connect failures end here without calling any view callback.
        if (msgType.equals("socket_send_faile") || msgType.equals("socket_connect_faile")) {
            return;
        } else if (msgType.equals("socket_download_file_faile")) { //socket下载文件失败
            if ((downLoadFileName.contains("avi")) || downLoadFileName.contains("mp4")) {
                // The device is told the transfer has ended and thumbnail fetching is allowed
                // again. The toast appears only when the bundle flags the file as too large.
                rtDeviceCmdUtils.DownloadFileFinish(downLoadFileName, 0, VIDEO_TAG);
                fileSDVideoView.callBack_downLoadVideo(false);
                isGetVideoThumbnail = true;
                if (bundle.getInt("isLarge") == 1) {
                    Toast.makeText(fileSDVideoView.getMyContext(), R.string.file_toLarge, Toast.LENGTH_SHORT).show();
                }
            } else {
                rtDeviceCmdUtils.DownloadFileFinish(downLoadFileName, VIDEO_THUMBNAIL_TAG, VIDEO_THUMBNAIL_TAG);
                fileSDVideoView.callBack_downLoadVideoThumbnail(false);
            }
        } else if (msgType.equals("socket_download_file_success")) { //socket下载文件成功
            if ((downLoadFileName.contains("avi")) || downLoadFileName.contains("mp4")) {
                rtDeviceCmdUtils.DownloadFileFinish(downLoadFileName, 0, VIDEO_TAG);
                fileSDVideoView.callBack_downLoadVideo(true);
                isGetVideoThumbnail = true;
                //更新文件夹
                Log.d("zsr", "onSocketEvent: 下载视频成功");

                // downLoadFileNamePath was set when the downloadfile_res reply started the socket
                // transfer, so the media scanner is pointed at the saved file.
                SystemUtils.mediaRefresh(fileSDVideoView.getMyContext(), downLoadFileNamePath);
            } else {
                rtDeviceCmdUtils.DownloadFileFinish(downLoadFileName, VIDEO_THUMBNAIL_TAG, VIDEO_THUMBNAIL_TAG);
                fileSDVideoView.callBack_downLoadVideoThumbnail(true);
            }
        } else if (msgType.equals("socket_download_file_percent")) { //socket下载文件动态进度
            int percent = bundle.getInt("percent");
            if ((downLoadFileName.contains(".avi")) || downLoadFileName.contains("mp4")) {
                fileSDVideoView.callBack_downLoadPercent(percent);
            }
        } else if (msgType.equals("socket_msg_receive")) {
            String msg = bundle.getString("socket_msg_receive");
            try {
                // A payload that is not valid JSON ends up in the catch block and is handled as a
                // chunk of the binary file list.
                JSONObject obj = new JSONObject(msg);
                String type = obj.getString("type");
                int status = obj.getInt("status");
                // The dialog and the timeout end on any parsed reply, whatever its type, before
                // the reply is dispatched.
                closeProgressDialog();
                cancelTimeout();
                if ("deletefile_res".equals(type)) { //删除录像结果
                    isDeleteingFile = false;
                    if (status == 69888) {
                        fileSDVideoView.callback_deleteFileStatus(true);
                        try {
                            // This sleep runs on the main thread and blocks it for one second
                            // before the list is requested again.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        getSDVideoList();
                    } else {
                        fileSDVideoView.callback_deleteFileStatus(false);
                    }
                } else if ("downloadfile_res".equals(type)) { //下载文件返回
                    int tag = obj.getInt("tag");
                    // This branch opens a socket transfer on the port the device returns, and the
                    // tag picks the target folder and the tag passed to the transfer.
                    if (status == 69376) {//成功
                        int port = obj.getInt("port");
                        if (tag == VIDEO_TAG) { //视频流
                            File saveDir = new File(Const.PHONE_RECORD_PATH);
                            if (!saveDir.exists()) saveDir.mkdirs();
                            // Only the last path segment of the device path is kept.
                            // getFileSaveName adds (1) to (4) before ".avi" on a name clash, and
                            // the split then drops the folder again, because downLoadFileNamePath
                            // rebuilds it.
                            String saveName = getFileSaveName(Const.PHONE_RECORD_PATH + "/"
                                    + downLoadFileName.substring(downLoadFileName.lastIndexOf("/") + 1), ".avi");
                            String fileNames[] = saveName.split("/");
                            //保存到手机.
                            saveName = fileNames[fileNames.length - 1];
                            downLoadFileNamePath = Const.PHONE_RECORD_PATH + "/" + saveName;

                            socketUtils.downLoadFile(port, downLoadFileNamePath, VIDEO_TAG);
                        } else if (tag == VIDEO_THUMBNAIL_TAG) { //视频缩略图流
                            File saveDir = new File(Const.PHONE_RECORD_THUMBNAIL_PATH);
                            if (!saveDir.exists()) saveDir.mkdirs();
                            //保存到手机
                            socketUtils.downLoadFile(port, Const.PHONE_RECORD_THUMBNAIL_PATH + "/"
                                    + downLoadFileName.substring(downLoadFileName.lastIndexOf("/") + 1), VIDEO_THUMBNAIL_TAG);
                        }
                    } else if (status == 69377) {//ftp下载文件成功
                        File saveDir = new File(Const.PHONE_RECORD_PATH);
                        if (!saveDir.exists()) saveDir.mkdirs();
                        String saveName = getFileSaveName(Const.PHONE_RECORD_PATH + "/"
                                + downLoadFileName.substring(downLoadFileName.lastIndexOf("/") + 1), ".avi");
                        String[] fileNames = saveName.split("/");
                        //保存到手机.
                        saveName = fileNames[fileNames.length - 1];
                        DownLoadUtils.startDownLoad(downLoadFileName, saveName, Const.PHONE_RECORD_PATH + "/");
                    } else { //失败
                        if (tag == VIDEO_THUMBNAIL_TAG) {
                            // A failed thumbnail request is no longer in flight, so the next one
                            // goes; it is not reported while thumbnail failures are off.
                            isDownVideoThumbnail = false;
                            startToGetVideoThumbnail();
                            if (!isGetVideoThumbnail) return;
                        }
                        fileSDVideoView.callback_downFileStatus(false);
                    }
                } else if ("downloadfilefinish_res".equals(type)) { //下载文件完成返回
                    int tag = obj.getInt("tag");
                    // A finished thumbnail releases the single-request guard and schedules the
                    // next index from the stack.
                    if (tag == VIDEO_THUMBNAIL_TAG) { //下载文件为缩略图
                        isDownVideoThumbnail = false;
                        startToGetVideoThumbnail();//下载完成1个缩略图时再去请求下一个
                    } else if (tag == VIDEO_TAG) {
                        // A finished recording allows thumbnail fetching again, but the stack was
                        // cleared by downLoadVideo, so nothing is scheduled here.
                        isGetVideoThumbnail = true;
                        isDownVideoThumbnail = false;
                    }
                } else if ("getvideolist_res".equals(type)) { //获取sd卡视频列表返回
                    // Each item contributes its recpath. A reply without items produces no
                    // callback.
                    if (obj.has("items")) {
                        JSONArray items = obj.getJSONArray("items");
                        ArrayList<String> list = new ArrayList<>();
                        for (int i = 0; i < items.length(); i++) {
                            list.add(items.getJSONObject(i).getString("recpath"));
                        }
                        fileSDVideoView.callBack_getVideoList(list);
                    }
                } else if ("loadvideomore_res".equals(type)) { //获取更多视频列表返回
                    if (obj.has("items")) {
                        JSONArray items = obj.getJSONArray("items");
                        ArrayList<String> list = new ArrayList<>();
                        for (int i = 0; i < items.length(); i++) {
                            list.add(items.getJSONObject(i).getString("recpath"));
                        }
                        fileSDVideoView.callBack_loadVideoMore(list);
                    }
                } else if ("loadmorevideolist_res".equals(type)) { //获取后面录像列表返回
                    // When items are missing or status is not 1, the view gets null, which it can
                    // treat as no further recordings.
                    if (obj.has("items") && status == 1) {
                        JSONArray items = obj.getJSONArray("items");
                        ArrayList<String> list = new ArrayList<>();
                        for (int i = 0; i < items.length(); i++) {
                            list.add(items.getJSONObject(i).getString("recpath"));
                        }
                        fileSDVideoView.callBack_loadMoreVideoList(list);
                    } else {
                        fileSDVideoView.callBack_loadMoreVideoList(null);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                startReceiveVideoInfo(bundle.getByteArray("socket_msg_receive_byte"));
            }
        }
    }

    /**
     * 获取存储的文件名
     * 合理的解决文件名冲突问题
     */
    private String getFileSaveName(String fileName, String strPer) {
        // Returns the original path when it is free. Otherwise it tries "(1)" to "(4)" placed
        // before strPer: "/r/a.avi" becomes "/r/a(1).avi". If all four exist, the last name tried
        // is returned. replace changes every occurrence of strPer, and a name without strPer stays
        // unchanged.
        String tempName = fileName;
        File file = new File(tempName);
        if (file.exists()) {
            for (int i = 1; i < 5; i++) {
                tempName = fileName.replace(strPer, "(" + i + ")" + strPer);
                file = new File(tempName);
                if (!file.exists()) {
                    return tempName;
                }
            }
        }
        return tempName;
    }

    private void startReceiveVideoInfo(byte[] buffer) {
        try {
            // Later chunks carry no header and are appended whole until the byte count reaches the
            // declared length.
            if (returnVideoListTimes != 0) { //第二次去该数据流读取 表明是存储文件
                returnVideoListTimes++;
                int length = buffer.length;
                recvSize += length;
                output.write(buffer);
                if (fileSize == recvSize) {
                    output.close();
                    output = null;
                    returnVideoListTimes = 0;
                    readFileGetVideoList();
                }
                return;
            }
            returnVideoListTimes++;
            // Any stream left open from an earlier transfer is closed before the list file is
            // truncated and reopened.
            if (output != null) {
                output.close();
                output = null;
            }
            fileSize = 0;
            recvSize = 0;
            //再一次校验下文件夹是否存在
            File fileDir = new File(Const.FILE_FOLDER);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            output = new FileOutputStream(Const.file_list_path);
            //前4个字节为大端序的文件长度
            int tempSize;
            for (int i = 0; i < 4; i++) {
                // Java bytes are signed, so negative values get 256 added. For the bytes 0x00 0x00
                // 0x01 0x02 the length is 1*256 + 2 = 258.
                tempSize = buffer[i];
                if (tempSize < 0) {
                    tempSize += 256;
                }
                fileSize += tempSize * Math.pow(256, 3 - i);
            }
            Log.d("test", "fileSize=" + fileSize);
            // The 4 header bytes are not counted, so recvSize can be compared directly with the
            // declared payload length.
            recvSize += (buffer.length - 4);
            byte[] buffers = new byte[buffer.length - 4];
            System.arraycopy(buffer, 4, buffers, 0, buffers.length);
            output.write(buffers);

            // A list short enough to fit in the first chunk is complete here, and the counter goes
            // back to zero for the next stream.
            if (fileSize == recvSize) {
                output.close();
                returnVideoListTimes = 0;
                output = null;
                readFileGetVideoList();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //读取文件列表并获取
    private void readFileGetVideoList() {
        // The device is told that the list transfer is done, using tag 7, before the local copy is
        // read.
        rtDeviceCmdUtils.DownloadFileFinish("filelist.txt", 7, 7);
        File fileList = new File(Const.file_list_path);
        if (!fileList.exists()) {
            LogUtils.getInstance().printE("文件列表不存在");
            return;
        }
        try {
            FileInputStream fin = new FileInputStream(fileList);
            BufferedReader br = new BufferedReader(new InputStreamReader(fin));
            String line = "";
            if (list != null) {
                list.clear();
                list = null;
            }
            list = new ArrayList<>();
            while (line != null) {
                try {
                    line = br.readLine();
                    if (line == null) break;
                    String[] showLine = line.split(",");
                    // Only the first comma-separated field of each line is used. Lines naming .txt
                    // files are skipped, and error lines end the parse with a no-card or
                    // card-reading callback.
                    if (showLine[0].contains("txt")) continue;
                    if (showLine[0].contains("error")) {
                        if (showLine[0].contains("exist")) { //不存在sd卡
                            fileSDVideoView.callBack_getVideoListNoSDCard();
                            return;
                        } else if (showLine[0].contains("reading")) { //正在读取sd卡
                            fileSDVideoView.callBack_getVideoListReadSDCard();
                            return;
                        }
                    } else if (showLine[0].contains(".avi") || showLine[0].contains(".mp4")) { //文件
                        list.add(showLine[0]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            fileSDVideoView.callBack_getVideoList(list);
            br.close();
            fin.close();
            if (list.size() > 0) {
                // Indices are pushed from list.size() down to 0, so index 0 is on top and
                // thumbnails are fetched in list order.
                for (int i = list.size(); i >= 0; i--) {
                    stack.push(i);
                }
                File fileDir = new File(Const.PHONE_RECORD_THUMBNAIL_PATH);
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
                startToGetVideoThumbnail();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 开始去拿封面逻辑
     */
    synchronized public void startToGetVideoThumbnail() {
        // The method returns while a thumbnail request is still outstanding. The finish or failure
        // reply calls it again once isDownVideoThumbnail has been cleared.
        if (isDownVideoThumbnail) {
            LogUtils.getInstance().printD("--------isDownVideoThumbnail-------");
            return;
        }
        if (stack.size() > 0) {
            synchronized (getVideoThumbnailHandler) {
                // The runnable is posted after a delay of 100 ms, and it reads the stack when it
                // runs rather than when it is posted.
                getVideoThumbnailHandler.postDelayed(getVideoThumbnailRunnable, 100);
            }
        }
    }

    /**
     * 获取视频封面
     */
    private final class GetVideoThumbnailRunnable implements Runnable {
        @Override
        public void run() {
            // A second post that arrives before the reply is dropped, so only one request is
            // outstanding.
            if (isDownVideoThumbnail) {  //当前有正在下载的视频缩略图,过滤掉
                LogUtils.getInstance().printD("--------isDownVideoThumbnail-----2--");
                return;
            }
            try {
                // Indices whose thumbnail already exists on the phone are popped and skipped. The
                // first missing one is requested, and the loop returns to wait for the reply. The
                // loop stops at an index that is out of range for the list.
                int size = stack.size();
                File file;
                for (int i = 0; i < size; i++) {
                    if (list == null) return;
                    if (stack.peek() >= list.size()) return;
                    downLoadFileName = list.get(stack.peek());
                    stack.pop();
                    // The device path is rewritten to the thumbnail name (.jpg, for .mp4 and .avi
                    // alike) before the local cache check and the request.
                    downLoadFileName = downLoadFileName.replace("mp4", "jpg").replace("avi", "jpg");
                    file = new File(Const.PHONE_RECORD_THUMBNAIL_PATH + "/" + downLoadFileName.substring(downLoadFileName.lastIndexOf("/") + 1));
                    if (!file.exists()) {
                        // The guard is set before the request, so a runnable that runs before the
                        // reply cannot send a second request.
                        isDownVideoThumbnail = true;
                        rtDeviceCmdUtils.DownloadFile(downLoadFileName, 0, VIDEO_THUMBNAIL_TAG, VIDEO_THUMBNAIL_TAG);
                        return;//中断循环
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // After an exception the guard is cleared, so the next call to
                // startToGetVideoThumbnail can post again.
                isDownVideoThumbnail = false;
            }
        }
    }

    //加载更多
    public void loadVideoMore() {
        Log.d("test", "---loadVideoMore----");
        rtDeviceCmdUtils.LoadMoreVideoList();
    }

    @Override
    public void dettach() {
        // The presenter is unregistered from EventBus and the thumbnail chain is stopped: the
        // pending runnable is removed and the guard is cleared.
        super.dettach();
        EventBus.getDefault().unregister(this);
        isStop = true;
        isDownVideoThumbnail = false;
        cancelTimeout();
        getVideoThumbnailHandler.removeCallbacks(getVideoThumbnailRunnable);
    }

    @Override
    public void onTimeOut() {
        // Clearing the delete flag lets deleteFile send a new request after a lost reply.
        isDeleteingFile = false;
        fileSDVideoView.callBack_getDataTimeOut();
    }

    //复制文件
    public boolean copyFile(String oldPath, String newPath) {
        try {
            File oldFile = new File(oldPath);
            if (!oldFile.exists()) {
                Log.e("--Method--", "copyFile:  oldFile not exist.");
                return false;
            } else if (!oldFile.isFile()) {
                Log.e("--Method--", "copyFile:  oldFile not file.");
                return false;
            } else if (!oldFile.canRead()) {
                Log.e("--Method--", "copyFile:  oldFile cannot read.");
                return false;
            }
            FileInputStream fileInputStream = new FileInputStream(oldPath);
            FileOutputStream fileOutputStream = new FileOutputStream(newPath);
            byte[] buffer = new byte[1024];
            int byteRead;
            while (-1 != (byteRead = fileInputStream.read(buffer))) {
                fileOutputStream.write(buffer, 0, byteRead);
            }
            fileInputStream.close();
            fileOutputStream.flush();
            fileOutputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
