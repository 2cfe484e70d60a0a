/*
 * Sets up the whole app at startup. It loads saved settings into GlobalSettings first, then tries
 * to load the OpenCV native libraries, logging only if that works. On API 24 or later it installs
 * an empty StrictMode VM policy in place of whatever policy was there before.
 */
package com.belveza.yeeplane.activity.fpvHT.application;

import android.app.Application;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.belveza.yeeplane.activity.fpvHT.common.GlobalSettings;

import org.opencv.android.OpenCVLoader;

public class PlaneControllerApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("app", "init");
        GlobalSettings.init(this);
        if (OpenCVLoader.initDebug()) {
            Log.i("CV", "Open CV Libraries loaded...");
        }
        if (Build.VERSION.SDK_INT >= 24) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
    }


}
