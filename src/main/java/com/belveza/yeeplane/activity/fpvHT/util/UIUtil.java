/*
 * Converts between density-independent pixels and pixels using the display density, and reports
 * the default display's size in pixels as an array or as a rectangle anchored at the origin.
 */
package com.belveza.yeeplane.activity.fpvHT.util;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.WindowManager;

public class UIUtil {
    public static int dp2pix(Context context, int dp) {
        // Adding 0.5 before the cast rounds positive results to the nearest integer; 10 dp at
        // density 2.75 gives 27.5 + 0.5, cast to 28 px.
        return (int)(dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int pix2dp(Context context, float pix) {
        return (int)(pix / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Returns {width, height}.
     */
    public static int[] getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        return new int[] { point.x, point.y };
    }

    public static Rect getScreenRect(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        return new Rect(0, 0, point.x, point.y);
    }
}
