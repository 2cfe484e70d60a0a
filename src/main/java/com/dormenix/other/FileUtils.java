/*
 * Two file helpers. The first copies one file to another on a background thread and reports the
 * result as an EventBus Bundle that reuses the download message types. That Bundle adds an integer
 * "tag" so subscribers can tell concurrent copies apart. The second appends one CRLF-terminated
 * line of text to a file.
 */
package com.dormenix.other;

import android.os.Bundle;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;

import org.greenrobot.eventbus.EventBus;

public class FileUtils {

    /**
     * Returns immediately; the outcome arrives only as an event posted from the worker thread.
     */
    public static void fileChannelCopy(File source, File target, int eventTag) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileInputStream fi = null;
                FileOutputStream fo = null;
                FileChannel in = null;
                FileChannel out = null;
                try {
                    fi = new FileInputStream(source);
                    // Opening target this way truncates any existing file before the copy starts.
                    fo = new FileOutputStream(target);
                    in = fi.getChannel();//得到对应的文件通道
                    out = fo.getChannel();//得到对应的文件通道
                    // Copies from position 0 up to the source size as measured at this moment.
                    in.transferTo(0, in.size(), out);//连接两个通道，并且从in通道读取，然后写入out通道
                    // The success event is posted before the finally block closes the streams.
                    Bundle bundle = new Bundle();
                    bundle.putString("socket_msg_type", "socket_download_file_success");
                    bundle.putInt("tag", eventTag);
                    EventBus.getDefault().post(bundle);
                } catch (IOException e) {
                    e.printStackTrace();
                    Bundle bundle = new Bundle();
                    bundle.putString("socket_msg_type", "socket_download_file_faile");
                    bundle.putInt("tag", eventTag);
                    EventBus.getDefault().post(bundle);
                } finally {
                    try {
                        if (fi != null) fi.close();
                        if (in != null) in.close();
                        if (fo != null) fo.close();
                        if (out != null) out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    public FileUtils() {
        super();
    }

    /**
     * 写入内容到txt文本中
     * content为内容
     */
    public static void writeTxtFile(String filePath, String content) {
        File file = new File(filePath);
        // If creating the file fails, the error is only printed, and the FileOutputStream below
        // still attempts to open the path.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        BufferedWriter fw = null;

        try {
            // Append mode keeps earlier content, so each call adds one line; text is encoded with
            // the platform default charset.
            fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
            fw.write(content + "\r\n");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing flushes the BufferedWriter; the content reaches the file only at this point.
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
