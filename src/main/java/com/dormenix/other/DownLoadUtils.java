/*
 * Downloads a URL to a file on a background thread and reports each outcome as an EventBus Bundle
 * keyed by "socket_msg_type". The request is opened and checked against a size limit before the
 * body is read. The body is then streamed to disk in 1 KiB reads, with a percent event after each
 * read and one success or failure event at the end. Failure events carry "isLarge" = 1 when the
 * file is too large and 0 for any I/O error.
 */
package com.dormenix.other;

import android.os.Bundle;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;

import org.greenrobot.eventbus.EventBus;

public class DownLoadUtils {

    /**
     * Returns at once; callers learn the result only from the events, which are posted from the
     * new worker thread.
     */
    public static void startDownLoad(final String url, final String filename, final String saveDir) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                downLoadFromUrl(url, filename, saveDir);
            }
        }).start();

    }

    /**
     * Rounds to a whole percent but keeps 100 for the point where curLeng has reached leng. For
     * example, 1023 of 1024 bytes is 99.9, which formats as "100" and is held at 99. An unknown
     * length (-1) gives a negative percent, formatted without grouping so that it still parses.
     */
    private static int percent(int curLeng, int leng) {
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(0);
        numberFormat.setGroupingUsed(false);
        int per = Integer.valueOf(numberFormat.format((float) curLeng / (float) leng * 100));
        // Rounding can reach 100 before the last byte arrives, so 100 is reserved for a finished
        // transfer.
        if (per >= 100) {
            if (curLeng >= leng) {
                per = 100;
            } else {
                per = 99;
            }
        }
        return per;
    }

    private static void downLoadFromUrl(String urlStr, String fileName, String savePath) {

        HttpURLConnection conn = null;
        // If building or opening the connection fails, a failure event is posted and nothing is
        // written to disk.
        try {
            URL myFileUrl = new URL(urlStr);
            conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setConnectTimeout(3000);
            conn.setRequestMethod("POST");
            // A chunk length of 0 asks HttpURLConnection to use its default chunk size.
            conn.setChunkedStreamingMode(0);
            conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
        } catch (IOException e) {
            Bundle bundle = new Bundle();
            bundle.putString("socket_msg_type", "socket_download_file_faile");
            bundle.putInt("isLarge", 0);
            EventBus.getDefault().post(bundle);
            e.printStackTrace();
            return;
        }
        try {
            // This is -1 when the server sends no length, which passes the size check below as 0
            // MB.
            int length = conn.getContentLength();
            LogUtils.getInstance().printD(" download file length = " + length / 1024 / 1024 + " m");
            // Integer division floors to whole MiB, so 524,288,000 bytes (exactly 500) is accepted
            // while 525,336,576 (501) is rejected.
            if (length / 1024 / 1024 > 500) {
                Bundle bundle = new Bundle();
                bundle.putString("socket_msg_type", "socket_download_file_faile");
                bundle.putInt("isLarge", 1);
                EventBus.getDefault().post(bundle);
                LogUtils.getInstance().printE(" 文件过大 m");
                return;
            }

            // The request is actually sent here, and an error response surfaces as an IOException
            // handled by the catch below.
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            File dirFile = new File(savePath);
            if (!dirFile.exists()) {
                // mkdir creates only the last path level; if a parent is missing, the
                // FileOutputStream below throws and a failure event is posted.
                dirFile.mkdir();
            }
            File sourceFile = new File(dirFile + File.separator + fileName);

            int len;
            FileOutputStream out = new FileOutputStream(sourceFile);
            byte[] buf = new byte[1024];
            int curLength = 0;
            // read may return fewer than 1024 bytes, so the count of percent events depends on the
            // stream, not just on the file size.
            while ((len = bis.read(buf)) != -1) {
                out.write(buf, 0, len);
                curLength += len;
                int per = percent(curLength, length);
                Bundle bundle = new Bundle();
                bundle.putString("socket_msg_type", "socket_download_file_percent");
                bundle.putInt("percent", per);
                EventBus.getDefault().post(bundle);
            }
            out.close();
            bis.close();

            // Success is posted only after both streams have closed without error.
            Bundle bundle = new Bundle();
            bundle.putString("socket_msg_type", "socket_download_file_success");
            EventBus.getDefault().post(bundle);
        } catch (IOException e) {
            e.printStackTrace();
            Bundle bundle = new Bundle();
            bundle.putString("socket_msg_type", "socket_download_file_faile");
            bundle.putInt("isLarge", 0);
            EventBus.getDefault().post(bundle);
        }
    }

    /**
     * Reads the whole stream into memory and posts the same percent events as the file download,
     * with fileSize used as the total.
     */
    private static byte[] readInputStream(InputStream inputStream, int fileSize) throws IOException {
        byte[] buffer = new byte[1024];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int curLength = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
            curLength += len;
            int per = percent(curLength, fileSize);
            Bundle bundle = new Bundle();
            bundle.putString("socket_msg_type", "socket_download_file_percent");
            bundle.putInt("percent", per);
            EventBus.getDefault().post(bundle);
        }
        bos.close();
        return bos.toByteArray();
    }

}
