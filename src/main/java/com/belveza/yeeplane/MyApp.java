/*
 * Runs once when the app process starts: it initializes the SaveData, DeviceUtils and
 * GlobalSettings helpers with the application context, tries to load the OpenCV native libraries,
 * and on API 24 and later installs a VM policy built with nothing enabled.
 */
package com.belveza.yeeplane;

import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.UFOApp;
import com.example.valtalia.network.DeviceUtils;
import com.belveza.yeeplane.activity.fpvHT.common.GlobalSettings;
import com.belveza.yeeplane.utils.SaveData;

import org.opencv.android.OpenCVLoader;

public class MyApp extends UFOApp {
    @Override
    public void onCreate() {
        super.onCreate();
        SaveData.init(this, "flydv009");
        DeviceUtils.init(this);
        GlobalSettings.init(this);
        // initDebug returns false when the native libraries fail to load; that case only skips the
        // log line, and startup goes on.
        if(OpenCVLoader.initDebug()){
            Log.i("CV","Open CV Libraries loaded...");
        }

        if (Build.VERSION.SDK_INT >= 24) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
    }



    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
