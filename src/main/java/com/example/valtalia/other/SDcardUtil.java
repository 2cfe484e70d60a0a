package com.example.valtalia.other;

import android.os.Environment;

public class SDcardUtil {
    /** True when external storage is mounted, so pictures and videos can be written there. */
    public static boolean isHasSdcard() {
        // A read-only mount reports a different state, so it counts as no card.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
