/*
 * Static Android helpers for several jobs. They read the OS API level, format a count of seconds
 * as HH:MM:SS, ask for storage permissions on API 23 to 30, and send a file path to the media
 * scanner broadcast.
 */
package com.dormenix.other;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

public class SystemUtils {

    /**
     * 安卓系统的版本
     */
    public static int getAndroidOSVersion() {
        int osVersion;
        try {
            // Build.VERSION.SDK is the string form of the API level, and a non-numeric value
            // yields 0.
            osVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            osVersion = 0;
        }

        return osVersion;
    }

    /**
     * Takes a count of seconds. Example: 3725 gives hour 1, then 125 gives minute 2, then second
     * 5, so "01:02:05". Hours have no cap, so 360000 gives "100:00:00".
     */
    public static String getTimerByPts(int value) {
        StringBuffer sb = new StringBuffer();
        int hour = value / 3600;
        sb.append((hour < 10 ? "0" + hour : "" + hour) + ":");
        value = value % 3600;
        int minute = value / 60;
        sb.append((minute < 10 ? "0"+minute : ""+minute)+":");
        value = value % 60;
        int second = value;
        sb.append((second < 10 ? "0" + second : "" + second));
        return sb.toString();
    }

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};



    /**
     * android 6.0检查sdcard权限
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Below API 23 storage permissions are granted at install, so there is nothing to request.
        if(getAndroidOSVersion() < 23){
            return;
        }
        // Only the write permission is checked, but both are requested. The answer reaches the
        // activity's onRequestPermissionsResult with request code 1.
        if(Build.VERSION.SDK_INT <=30) {
            // Check if we have write permission
            int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        activity,
                        PERMISSIONS_STORAGE,
                        REQUEST_EXTERNAL_STORAGE
                );
            }
        }
    }

    public static void mediaRefresh(Context context,String filePath){

        Log.d("test","-------mediaRefresh----B------   filePath =  " + filePath);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.parse("file://" + filePath);
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

}
