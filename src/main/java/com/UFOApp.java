package com;

import android.app.Application;
import android.content.Context;

/**
 * Base application of the camera modules: keeps the application context for the classes that
 * build paths from it ({@code Const}, {@code LogService}).
 */
public class UFOApp extends Application {

    public static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }
}
