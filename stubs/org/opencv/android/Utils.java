// Stand-in for OpenCV's Android bitmap bridge (org.opencv.android.Utils, whose natives exist only in
// the Android build): copies the pixels between a Bitmap and an 8-bit RGBA Mat, as the Android one does.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

    /** Fills mat with the bitmap as RGBA (CV_8UC4), one row per bitmap row. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[px.length * 4];
        for (int i = 0; i < px.length; i++) {
            rgba[i * 4] = (byte) (px[i] >> 16);
            rgba[i * 4 + 1] = (byte) (px[i] >> 8);
            rgba[i * 4 + 2] = (byte) px[i];
            rgba[i * 4 + 3] = (byte) (px[i] >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** Writes a gray (CV_8UC1), RGB (CV_8UC3) or RGBA (CV_8UC4) mat of the bitmap's size into the bitmap. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        Mat rgba = mat;
        if (mat.channels() != 4) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, mat.channels() == 1 ? Imgproc.COLOR_GRAY2RGBA : Imgproc.COLOR_RGB2RGBA);
        }
        int w = bmp.getWidth(), h = bmp.getHeight();
        byte[] b = new byte[w * h * 4];
        rgba.get(0, 0, b);
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            px[i] = (b[i * 4 + 3] & 0xff) << 24 | (b[i * 4] & 0xff) << 16 | (b[i * 4 + 1] & 0xff) << 8 | (b[i * 4 + 2] & 0xff);
        }
        bmp.setPixels(px, 0, w, 0, 0, w, h);
    }
}
