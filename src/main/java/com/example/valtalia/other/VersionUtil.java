/*
 * Reports the API level of the Android release the app runs on.
 */
package com.example.valtalia.other;

import android.os.Build;

public class VersionUtil {
    public static int getAndroidSDKVersion() {
        return Build.VERSION.SDK_INT;
    }
}
