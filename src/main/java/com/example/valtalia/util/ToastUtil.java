package com.example.valtalia.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Static helper that shows a short toast.
 */
public class ToastUtil {
    /**
     * 显示Toast弹框
     * @param context Activity
     * @param item String
     */
    public static void showToast(Context context, String item) {
        Toast.makeText(context,item, Toast.LENGTH_SHORT).show();
    }
}
