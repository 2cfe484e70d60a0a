/*
 * Holds app-wide static settings: device addresses and ports, a customer ID, and a family of
 * storage paths all derived from one root folder. The path fields start under the external storage
 * root at class load. setFileFolder rebuilds them together under the app's external files
 * directory, while the single getters and setters read or replace one entry each.
 * PrivateCopyToPublic copies a private media file to a public gallery folder, using a MediaStore
 * insert on Android 10 and later and a direct file copy plus media scans on older versions, and
 * then shows a toast naming the destination.
 */
package com.drasatix;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.UFOApp;
import com.rt_ufo_together.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Const {

    public static String ip = "";
    public static int port = 8080;
    public static String rvs_ip = "192.168.99.1";
    public static int rvs_port = 9001;
    public static String sonix_ip = "192.168.99.1";

    public static String customerID = "0x52545F014600";
    public static String getCustomerID() {
        return customerID;
    }
    public static void setCustomerID(String str) {
        customerID = str;
    }


    // 文件路径
    public static String strVideoPath = "";
    /**
     * Default root folder; the derived path fields further down read it during static
     * initialisation, so it has to be declared above them.
     */
    public static String FILE_FOLDER = Environment.getExternalStorageDirectory() + "/RuntopUFO";
    public static String getFileFolder() {
        return FILE_FOLDER;
    }
    /**
     * Swaps only the root name; the current record and snapshot subfolder names are passed through
     * unchanged.
     */
    public static void setFileFolder(String fileFolder) {
        phoneFolderName = fileFolder;
        setFileFolder(phoneFolderName, phoneRecordName, phoneSnapShotName);
    }
    /**
     * Rebuilds every derived path from the new root. For example, fileFolder "A", record "r" and
     * shot "s" give PHONE_RECORD_PATH <externalFilesDir>/A/r and PHONE_PIC_THUMBNAIL_PATH
     * <externalFilesDir>/A/s/thumbnail. UFOApp.mContext must already be set. FONT_FOLDER, the font
     * paths, PHONE_FIRMWARE_PATH and TRAFFIC_LOG_PATH are not recomputed and keep their class-load
     * values.
     */
    public static void setFileFolder(String fileFolder, String record, String shot) {
        FILE_FOLDER = UFOApp.mContext.getExternalFilesDir(null) + "/" + fileFolder;
        PHONE_RECORD_PATH = FILE_FOLDER + "/" + record;
        PHONE_SNAPSHOT_PATH = FILE_FOLDER + "/" + shot;
        PHONE_PIC_THUMBNAIL_PATH = FILE_FOLDER + "/" + shot + "/thumbnail";
        PHONE_RECORD_THUMBNAIL_PATH = FILE_FOLDER + "/" + record + "/thumbnail";
        PHONE_RECORD_DOWNSD_THUMBNAIL_PATH = FILE_FOLDER + "/" + record + "/downSD_thumbnail";
        file_list_path = FILE_FOLDER +"/index_video_list.txt";
        pic_file_index_path = FILE_FOLDER + "/index_pic_list.txt";
        ERROR_LOG_PATH = FILE_FOLDER + "/errorLog/";
        phoneFolderName = fileFolder;
        phoneRecordName = record;
        phoneSnapShotName = shot;
    }

    /**
     * Does the same as the three-argument form and also replaces the public target prefix that
     * PrivateCopyToPublic uses.
     */
    public static void setFileFolder(String fileFolder, String record, String shot, String target) {
        FILE_FOLDER = UFOApp.mContext.getExternalFilesDir(null) + "/" + fileFolder;
        PHONE_RECORD_PATH = FILE_FOLDER + "/" + record;
        PHONE_SNAPSHOT_PATH = FILE_FOLDER + "/" + shot;
        PHONE_PIC_THUMBNAIL_PATH = FILE_FOLDER + "/" + shot + "/thumbnail";
        PHONE_RECORD_THUMBNAIL_PATH = FILE_FOLDER + "/" + record + "/thumbnail";
        PHONE_RECORD_DOWNSD_THUMBNAIL_PATH = FILE_FOLDER + "/" + record + "/downSD_thumbnail";
        file_list_path = FILE_FOLDER +"/index_video_list.txt";
        pic_file_index_path = FILE_FOLDER + "/index_pic_list.txt";
        ERROR_LOG_PATH = FILE_FOLDER + "/errorLog/";
        phoneFolderName = fileFolder;
        phoneRecordName = record;
        phoneSnapShotName = shot;
        publicTargetPath = target;
    }

    /**
     * Computed once at class load from the default FILE_FOLDER.
     */
    public static String FONT_FOLDER = Const.FILE_FOLDER + "/font";
    public static String font16_path = Const.FONT_FOLDER + "/font16.bin";
    public static String font48_path = Const.FONT_FOLDER + "/font48.bin";

    public static String SHART_NAME = "rt_ufo";

    /**
     * Relative destination below shared storage; PrivateCopyToPublic appends its type argument
     * directly, with no separator added.
     */
    private static String publicTargetPath = "DCIM/RuntopUFO/RuntopUFO";

    /**
     * These names must stay declared above the static path fields that concatenate them, or those
     * fields would see null during initialisation.
     */
    private static String phoneFolderName = "RuntopUFO";
    private static String phoneRecordName = "phone_record";
    private static String phoneSnapShotName = "phone_snapshot";
    public static String PHONE_RECORD_PATH = FILE_FOLDER + "/" + phoneRecordName;
    public static String PHONE_RECORD_THUMBNAIL_PATH = FILE_FOLDER + "/" + phoneRecordName + "/thumbnail";
    public static String PHONE_RECORD_DOWNSD_THUMBNAIL_PATH = FILE_FOLDER + "/" + phoneRecordName + "/downSD_thumbnail";
    public static String PHONE_SNAPSHOT_PATH = FILE_FOLDER + "/" + phoneSnapShotName;
    public static String PHONE_PIC_THUMBNAIL_PATH = FILE_FOLDER + "/" + phoneSnapShotName + "/thumbnail";
    public static String PHONE_FIRMWARE_PATH = FILE_FOLDER + "/firmware";
    public static String getPhoneSnapshotPath() {
        return PHONE_SNAPSHOT_PATH;
    }
    /**
     * Replaces only this entry; the snapshot thumbnail path is not derived again.
     */
    public static void setPhoneSnapshotPath(String str) {
        PHONE_SNAPSHOT_PATH = str;
    }
    public static String getPhoneRecordPath() {
        return PHONE_RECORD_PATH;
    }
    public static void setPhoneRecordPath(String str) {
        PHONE_RECORD_PATH = str;
    }

    public static String file_list_path = FILE_FOLDER +"/index_video_list.txt";
    public static String pic_file_index_path = FILE_FOLDER + "/index_pic_list.txt";
    public static String ERROR_LOG_PATH = FILE_FOLDER + "/errorLog/";
    public static String TRAFFIC_LOG_PATH = FILE_FOLDER + "/trafficLog.txt";

    public static String getPhoneRecordName() { return phoneRecordName; }
    public static void setPhoneRecordName(String str) { phoneRecordName = str; }

    public static String getPhoneSnapShotName() { return phoneSnapShotName; }
    public static void setPhoneSnapShotName(String str) { phoneSnapShotName = str; }

    public static String getPhoneFolderName() { return phoneFolderName; }
    public static void setPhoneFolderName(String str) { phoneFolderName = str; }


    /**
     * mediaType decides both the gallery collection and the toast wording, and type is appended to
     * publicTargetPath to form the destination folder.
     */
    public static void PrivateCopyToPublic(Context context, String oldPathName, String fileTitle, String mediaType, String type) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            copyMediaPrivateToDCIM(context, oldPathName, fileTitle, mediaType, publicTargetPath + type);
        } else {
            // For example, with a target prefix "P" and type "/photo", the result is <external
            // storage>/P/photo/, and fileTitle is appended below.
            String newPath = Environment.getExternalStorageDirectory() + "/" + publicTargetPath + type + "/";
            Log.d("Const", "PrivateCopyToPublic: newPath = " + newPath);
            File destDir = new File(newPath);
            if (!destDir.exists()) { // 判断是否存在
                // If the destination folder cannot be created, the method returns with no copy, no
                // scan and no toast.
                if (!destDir.mkdirs()) { // 不存在则创建
                    return;
                }
            }

            String savedFile = newPath + fileTitle;
            // The status code is not checked, so the scans and the toast below run even if the
            // copy failed.
            CopyPhotoFile(oldPathName, savedFile);
            // The new file is announced to the media scanner three ways: this broadcast, scanFile
            // with a logging callback, and a direct MediaScannerConnection call with no callback.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("File://" + savedFile)));
            scanFile(savedFile, context);


            MediaScannerConnection.scanFile(context, new String[]{savedFile}, null, null);
            // Any MIME type other than image/jpeg is announced as a saved video.
            if (mediaType.equals("image/jpeg")) {
                Toast.makeText(context, context.getResources().getString(R.string.rt_save_picture_to) + publicTargetPath + type + context.getResources().getString(R.string.rt_folder), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.rt_save_video_to) + publicTargetPath + type +  context.getResources().getString(R.string.rt_folder), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Copies the file in 1 KB chunks. It returns 0 on success and -1 if any exception is thrown.
     */
    private static int CopyPhotoFile(String fromFile, String toFile) {
        // 打开源文件
        InputStream inputStream;
        OutputStream outputStream;
        try {
            inputStream = new FileInputStream(fromFile);
            outputStream = new FileOutputStream(toFile);
            int c;
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream, which ends the loop.
            while ((c = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, c);
            }
            outputStream.close();
            inputStream.close();
        } catch (Exception ignored) {
            return -1;
        }
        return 0;
    }

    /**
     * Here type already holds the full relative destination path. A MediaStore row is inserted
     * with that RELATIVE_PATH, and the source bytes are streamed into the content URI that the
     * resolver returns.
     */
    private static void copyMediaPrivateToDCIM(Context context, String oldPathName, String fileTitle, String mediaType, String type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileTitle);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mediaType);
        values.put(MediaStore.MediaColumns.TITLE, fileTitle);
        // The constant resolves to the shared MediaColumns relative-path column, so it applies
        // equally to image and video rows.
        values.put(MediaStore.Audio.AudioColumns.RELATIVE_PATH, type);
        // image/jpeg goes to the image collection; every other MIME type goes to the video
        // collection.
        Uri uri = mediaType.equals("image/jpeg") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        Uri new_uri = resolver.insert(uri, values);
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(new File(oldPathName));
            // insert can return null. Then no output stream is opened and nothing is written, but
            // the broadcast and toast below still run.
            if (new_uri != null) {
                os = resolver.openOutputStream(new_uri);
            }

            if (os != null) {
                byte[] bytes = new byte[4096];
                int len;
                while ((len = is.read(bytes)) != -1) {
                    os.write(bytes, 0, len);
                }
            }
            // Rebuilds the file-system path that the MediaStore entry is expected to occupy; it is
            // used only for the scan broadcast.
            String savedFile = Environment.getExternalStorageDirectory() + "/" + type + "/" + fileTitle;
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("File://" + savedFile)));

            if (mediaType.equals("image/jpeg")) {
                Toast.makeText(context, context.getResources().getString(R.string.rt_save_picture_to) + type + context.getResources().getString(R.string.rt_folder), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.rt_save_video_to) + type + context.getResources().getString(R.string.rt_folder), Toast.LENGTH_SHORT).show();
            }
        } catch (IOException ignored) {
        } finally {
            // Both streams are closed here whether the copy finished or threw.
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Asks the media scanner to index one path; the completion callback only writes a log line.
     */
    private static void scanFile(String path, Context context) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Log.i("TAG", "Finished scanning " + path);
            }
        });
    }


}
