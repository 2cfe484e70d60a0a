package com.example.valtalia.other;

public class DecodeUtils {
    /** Semi-planar YUV 4:2:0 (Y, then U and V interleaved) to planar I420 (Y, all U, all V). */
    public static byte[] YUV420SPToYUV420P(byte[] sp, int width, int height) {
        int ySize = width * height, q = ySize / 4;
        byte[] p = new byte[ySize * 3 / 2];
        System.arraycopy(sp, 0, p, 0, ySize);
        for (int i = 0; i < q; i++) {
            // U is the first byte of each interleaved pair. For example, a 4x4 frame gives 16 Y
            // bytes, then 4 U, then 4 V.
            p[ySize + i] = sp[ySize + 2 * i];
            p[ySize + q + i] = sp[ySize + 2 * i + 1];
        }
        return p;
    }
}
