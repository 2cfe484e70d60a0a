package com;

import android.app.Application;
import android.content.Context;

import com.bravador.RTNativeCallBack;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Base application of the camera modules: keeps the application context for the classes that
 * build paths from it ({@code Const}, {@code LogService}), registers the camera library's callback
 * receiver and sets up the image loader the "rt" screens use.
 */
public class UFOApp extends Application {

    /**
     * Set once in onCreate and never cleared, so static readers see it only after the application
     * has been created.
     */
    public static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        RTNativeCallBack.getInstance(mContext);
        startService(new android.content.Intent(this, com.velsavio.LogService.class));
        // Universal Image Loader must be initialised before any screen displays an image through
        // it.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(mContext));
    }
}
