/*
 * Moves files over TCP between this device and the host named by Const.sonix_ip, running each
 * transfer as a task on a five-thread pool and reporting results only as Bundles posted to the
 * default EventBus. Each Bundle holds one of the SOCKET_TYPE_* strings under SOCKET_MSG_TYPE, and
 * download events add an int under "tag" or "percent". An upload writes the whole local file and
 * then closes the connection. A download reads a 4-byte big-endian length header and then the
 * body, posting progress whenever the whole-number percentage changes. The static isDownLoading
 * flag is shared by all instances, and a download call made while it is set returns without
 * posting any event.
 */
package com.dormenix.other;

import android.os.Bundle;

import com.drasatix.Const;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.text.NumberFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

/**
 * 每次使用socket创建一个线程
 */
public class SocketUtils {

    /**
     * A fixed pool of five, so at most five transfers run at once and any further calls wait in
     * the pool's queue.
     */
    private ExecutorService pool;
    private boolean isRunning = false;
    /**
     * Static, so one value covers every instance: the download worker sets it when it starts and
     * clears it on each exit path.
     */
    static boolean isDownLoading;


    private static Thread receiveThread;
    /**
     * The SOCKET_TYPE_* values are what subscribers read from a posted Bundle under the
     * SOCKET_MSG_TYPE key to tell events apart.
     */
    public static final String SOCKET_TYPE_CONET_FAILE = "socket_sconnect_faile";
    public static final String SOCKET_TYPE_CONET_SUCC = "socket_connect_success";
    public static final String SOCKET_TYPE_SEND_FAILE = "socket_send_faile";
    public static final String SOCKET_TYPE_SEND_SUCC = "socket_send_success";
    public static final String SOCKET_TYPE_RECEIVE = "socket_msg_receive";
    public static final String SOCKET_TYPE_RECEIVE_BYTE = "socket_msg_receive_byte";
    public static final String SOCKET_TYPE_DISCON = "socket_discon";
    public static final String SOCKET_TYPE_UPLOAD_SUCC = "socket_upload_succ";
    public static final String SOCKET_TYPE_UPLOAD_FAILE = "socket_upload_faile";
    public static final String SOCKET_MSG_TYPE = "socket_msg_type";
    public static final String SOCKET_TYPE_DOWN_FILE_FAILE = "socket_download_file_faile";
    public static final String SOCKET_TYPE_DOWN_FILE_SUCCESS = "socket_download_file_success";
    public static final String SOCKET_TYPE_DOWN_FILE_PERCENT = "socket_download_file_percent";

    /**
     * Because the flag is static, creating any new instance resets the download flag for all
     * instances.
     */
    public SocketUtils() {
        isDownLoading = false;
        pool = Executors.newFixedThreadPool(5);
    }

    /**
     * Runs on the pool, so the call returns at once and the outcome arrives later as UPLOAD_SUCC
     * or UPLOAD_FAILE. Any exception, such as an unresolvable host, a refused connection or a
     * missing file, ends in the catch block and posts the failure event.
     */
    public void upLoadFile(String filepath, int port) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress serverIp = InetAddress.getByName(Const.sonix_ip);
                    Socket socket = new Socket(serverIp, port);
                    socket.setSoTimeout(10000);
                    OutputStream outputStream = socket.getOutputStream();
                    File file = new File(filepath);
                    // A missing file closes the socket and ends as a failed upload.
                    if (file.exists()) {
                        LogUtils.getInstance().printD("Sonix", "upLoadFile  " + filepath);
                    } else {
                        LogUtils.getInstance().printD("Sonix", "upLoadFile  " + filepath + "  not exist");
                        socket.close();
                        throw new FileNotFoundException(filepath);
                    }

                    FileInputStream inputStream = new FileInputStream(file);
                    // The file is loaded into memory as a single array, sized by available() and
                    // filled by one read call, before any byte is sent.
                    byte[] msg = new byte[inputStream.available()];
                    inputStream.read(msg);
                    inputStream.close();

                    outputStream.write(msg);
                    // Closing a socket's output stream also closes the socket, which marks the end
                    // of the data for the peer. Success is posted only after the closes return.
                    outputStream.close();
                    socket.close();
                    Bundle bundle = new Bundle();
                    bundle.putString(SOCKET_MSG_TYPE, SOCKET_TYPE_UPLOAD_SUCC);
                    EventBus.getDefault().post(bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                    Bundle bundle = new Bundle();
                    bundle.putString(SOCKET_MSG_TYPE, SOCKET_TYPE_UPLOAD_FAILE);
                    EventBus.getDefault().post(bundle);
                }
            }
        });
    }

    /**
     * Formats the ratio to zero fraction digits and parses it back to an int. Example: 1 of 3
     * gives 33.33, then "33", then 33. A result of 100 or more is kept at 100 only once received
     * reaches total. So 999 of 1000 gives 99.9, which formats to "100" and is lowered to 99.
     */
    private int percent(int received, int total) {
        float per = (float) received / (float) total * 100;
        NumberFormat f = NumberFormat.getInstance();
        f.setMaximumFractionDigits(0);


        int percent = Integer.valueOf(f.format(per));
        if (percent >= 100) {
            if (received >= total) {
                percent = 100;
            } else {
                percent = 99;
            }
        }
        return percent;
    }

    /**
     * The tag is echoed in the success and failure events so the caller can match a result to its
     * request. The file at filepath is created or overwritten when the connection opens.
     */
    public void downLoadFile(final int port, final String filepath, final int tag) {
        if (isDownLoading) {
            LogUtils.getInstance().printD("---isDownLoading---");
            return;
        }
        pool.execute(new Runnable() {
            @Override
            public void run() {
                FileOutputStream fileOutputStream = null;
                InputStream inputStream = null;
                Socket socket = null;
                boolean isCatch = false;
                // The flag is set inside the worker, not when the call is made.
                isDownLoading = true;
                int recv_size = 0;
                int file_size = 0;
                int percent = 0;
                boolean isFirst = true;
                try {
                    socket = new Socket(Const.sonix_ip, port);
                    socket.setTcpNoDelay(true);
                    // The OS receive buffer is 150 KiB and each read fills at most 120 KiB, so one
                    // read can return part of a chunk or several chunks.
                    socket.setReceiveBufferSize(1024 * 150);
                    inputStream = socket.getInputStream();


                    int readsize = 0;
                    byte[] object = new byte[1024 * 120];
                    int offset = 0;
                    fileOutputStream = new FileOutputStream(filepath);

                    while ((readsize = inputStream.read(object)) != -1) {
                        // the first 4 bytes carry the file size, big-endian
                        if (isFirst) {
                            offset = 4;
                            // Weights for i = 0..3 are 16777216, 65536, 256 and 1, so the header
                            // 00 01 00 00 gives 65536. For bytes past the fourth the weight is
                            // below 1, and since += casts each sum back to int, they add nothing.
                            for (int i = 0; i < readsize; i++) {
                                int num = object[i];
                                // Java bytes are signed, so adding 256 maps -128..-1 to 128..255.
                                if (num < 0) {
                                    num += 256;
                                }
                                file_size += num * Math.pow(256, 3 - i);
                            }
                            isFirst = false;
                            // A zero-length header stops reading with nothing written. recv_size 0
                            // >= file_size 0 then posts success with an empty file.
                            if (file_size == 0) {
                                break;
                            }
                            // If the first read held only the header, there is no payload to copy
                            // yet.
                            if (readsize == 4) {
                                continue;
                            }
                        } else {
                            offset = 0;
                        }
                        byte[] objData = new byte[readsize - offset];
                        System.arraycopy(object, offset, objData, 0, readsize - offset);
                        recv_size += objData.length;
                        int lastindex;
                        // recv_size counts whole chunks, including any bytes trimmed here.
                        // Example: a 10-byte chunk with D9 at index 7 gives extra_num = 10-1-7 =
                        // 2, so 8 bytes are written. If no FF D9 pair is found, lastindex stops at
                        // 0 and only the chunk's first byte is written.
                        if (recv_size > file_size) {
                            // cut trailing bytes after the JPEG end marker (FF D9)
                            for (lastindex = objData.length - 1; lastindex > 0; lastindex--) {
                                byte now_scan = objData[lastindex];
                                byte next_scan = objData[lastindex - 1];
                                if (now_scan == (byte) 0xd9 && next_scan == (byte) 0xff) {
                                    break;
                                }
                            }
                            int extra_num = objData.length - 1 - lastindex;
                            fileOutputStream.write(objData, 0, objData.length - extra_num);
                        } else {
                            fileOutputStream.write(objData);
                        }

                        int percents = percent(recv_size, file_size);
                        // Events are posted only when the integer percentage changes, which caps
                        // the number of progress events near 101.
                        if (percent != percents) {
                            Bundle bundle = new Bundle();
                            bundle.putString(SOCKET_MSG_TYPE, SOCKET_TYPE_DOWN_FILE_PERCENT);
                            bundle.putInt("percent", percents);
                            EventBus.getDefault().post(bundle);
                            percent = percents;
                        }


                        // Stops once the announced size is reached, without waiting for the peer
                        // to close.
                        if (recv_size >= file_size) {
                            break;
                        }


                    }
                    socket.close();
                    if (inputStream != null) {
                        inputStream.close();
                        inputStream = null;
                    }
                    fileOutputStream.close();
                    // A shortfall here means the stream ended before the announced size arrived.
                    // The partial file is deleted and a failure event is posted with the tag.
                    if (recv_size >= file_size) {

                        Bundle bundle = new Bundle();
                        bundle.putString(SOCKET_MSG_TYPE, SOCKET_TYPE_DOWN_FILE_SUCCESS);
                        bundle.putInt("tag", tag);
                        EventBus.getDefault().post(bundle);
                    } else {
                        LogUtils.getInstance().printD("接收文件的长度不够，下载失败 recv_size=" + recv_size + "    file_size" + file_size);

                        File file = new File(filepath);
                        if (file.exists()) {
                            file.delete();
                        }

                        Bundle bundle = new Bundle();
                        bundle.putString(SOCKET_MSG_TYPE, SOCKET_TYPE_DOWN_FILE_FAILE);
                        bundle.putInt("tag", tag);
                        EventBus.getDefault().post(bundle);
                    }
                    isDownLoading = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    isCatch = true;
                    isDownLoading = false;
                }

                // After an exception the partial file is deleted, whatever was opened is closed,
                // and the failure event is posted. An IOException from a close skips that event.
                if (isCatch) {
                    try {
                        File file = new File(filepath);
                        if (file.exists()) {
                            file.delete();
                        }

                        if (socket != null) {
                            socket.close();
                        }

                        if (inputStream != null) {
                            inputStream.close();
                        }

                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString(SOCKET_MSG_TYPE, SOCKET_TYPE_DOWN_FILE_FAILE);
                        bundle.putInt("tag", tag);
                        EventBus.getDefault().post(bundle);

                    } catch (IOException e) {
                        e.printStackTrace();
                        isDownLoading = false;
                    }

                }

                // Reached on every path, so a later downLoadFile call is accepted.
                isDownLoading = false;

            }
        });
    }


}
