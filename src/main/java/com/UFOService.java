/*
 * Keeps one shared RTDeviceCmdUtils for the app's bound clients. onCreate builds it and connects
 * its socket to the IP read from SharedPreferenceUtils, and onBind hands out a ServiceBinder that
 * returns the same static instance. onDestroy disconnects that socket, then empties the photo and
 * recording thumbnail folders and clears the ImageLoader disk and memory caches.
 */
package com;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.drasatix.Const;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dormenix.other.LogUtils;
import com.dormenix.other.RTDeviceCmdUtils;
import com.dormenix.other.SharedPreferenceUtils;

import java.io.File;

public class UFOService extends Service {

    /**
     * Static so that the binder and the lifecycle methods all see the same instance; onCreate
     * replaces whatever is already stored here.
     */
    static RTDeviceCmdUtils deviceCmdUtils;
    private ServiceBinder mBinder = new ServiceBinder();

    public class ServiceBinder extends Binder {
        public RTDeviceCmdUtils getDeviceCmdUtils() {
            // If a client asks while the field is still null, a new instance is made here without
            // the connectSocket call that onCreate makes.
            if (deviceCmdUtils == null) {
                deviceCmdUtils = new RTDeviceCmdUtils();
            }
            return deviceCmdUtils;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.getInstance().printD("UFOService onCreate");
        deviceCmdUtils = new RTDeviceCmdUtils();
        // The IP comes from saved preferences, so a changed address only takes effect the next
        // time the service is created.
        deviceCmdUtils.connectSocket(SharedPreferenceUtils.getIP(this));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.getInstance().printD("UFOService onDestroy");
        // Relies on onCreate having stored an instance first.
        deviceCmdUtils.disConnectSocket();

        /***
         * 清空缩略图文件
         */
        deleteAll(new File(Const.PHONE_RECORD_THUMBNAIL_PATH));
        deleteAll(new File(Const.PHONE_PIC_THUMBNAIL_PATH));
        /**
         * 清空URI缓存
         */
        ImageLoader.getInstance().clearDiskCache();
        ImageLoader.getInstance().getMemoryCache();
        ImageLoader.getInstance().clearMemoryCache();
        Log.d("UFOService", "onDestroy: app退出后清除所有的临时数据");

    }

    /**
     * 删除目录或文件
     *
     */
    public void deleteAll(File file) {
        if (!file.exists()) {
            return;
        }
        // A plain file is deleted at once and the recursion ends; otherwise the path is treated as
        // a directory and its children are walked depth first.
        if (file.isFile()) {
            file.delete();
            Log.d("test", "delete:" + file.getAbsolutePath());
            return;
        }
        /**
         * 递归调用 类似树的深度遍历
         */
        File[] files = file.listFiles();
        // listFiles returns null when the path cannot be listed, so the walk stops quietly for
        // that branch.
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            deleteAll(files[i]);
        }
        if (file.isFile()) {
            file.delete();
        }
        Log.d("test", "delete:" + file.getAbsolutePath());
    }


}
