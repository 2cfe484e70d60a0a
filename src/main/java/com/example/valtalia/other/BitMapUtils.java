/*
 * Converts each pixel on its own: luma comes from the pixel's own byte and chroma from the sample
 * its 2x2 block shares, and the result is packed as opaque ARGB.
 */
package com.example.valtalia.other;

import android.graphics.Bitmap;

public class BitMapUtils {
    /** An I420 frame (Y plane, then U, then V at half size) as an RGB bitmap (BT.601). */
    public static Bitmap createMyBitmap(byte[] yuv, int width, int height) {
        int ySize = width * height;
        int[] argb = new int[ySize];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // E.g. with width 8, pixel (i 5, j 3) uses c = 1*4 + 2 = 6.
                int c = (j / 2) * (width / 2) + i / 2;
                int y = yuv[j * width + i] & 0xff, u = (yuv[ySize + c] & 0xff) - 128, v = (yuv[ySize + ySize / 4 + c] & 0xff) - 128;
                int r = clamp(y + 1.402 * v), g = clamp(y - 0.344 * u - 0.714 * v), b = clamp(y + 1.772 * u);
                argb[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Clamping keeps each channel within 0..255, so the shifts cannot spill into a neighbouring
     * channel.
     */
    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, v));
    }
}
