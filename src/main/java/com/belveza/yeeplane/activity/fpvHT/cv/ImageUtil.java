/*
 * Static bitmap helpers built on OpenCV: plain resize, centre-crop to a target aspect ratio then
 * resize, and Gaussian smoothing with optional sharpening. Each converts the bitmap to a Mat,
 * works there, copies the result into a new ARGB_8888 bitmap and releases its Mats. init and
 * release manage a RenderScript context and blur intrinsic kept in static fields, which none of
 * the resize or smooth methods use.
 */
package com.belveza.yeeplane.activity.fpvHT.cv;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ImageUtil {

    private static RenderScript rs;
    private static ScriptIntrinsicBlur blurScript;

    public static void init(Context context){
        rs = RenderScript.create(context);
        blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
    }

    /**
     * Both fields are nulled after destroying them, so a repeated call does nothing and init can
     * create them again.
     */
    public static void release(){
        if(rs!=null){
            rs.destroy();
            rs = null;
        }
        if(blurScript!=null){
            blurScript.destroy();
            blurScript = null;
        }
    }

    public static Bitmap resize(Bitmap src, int _width, int _height) {
        int width = src.getWidth(), height = src.getHeight();
        double widthScale = _width / (double)width, heightScale = _height / (double)height;
        Mat bgr = new Mat();
        Utils.bitmapToMat(src, bgr);
        Mat resized = new Mat();
        // The target size is passed explicitly, so the output is exactly _width by _height
        // whatever the source proportions.
        Imgproc.resize(bgr, resized, new org.opencv.core.Size(_width, _height), widthScale, heightScale, Imgproc.INTER_LINEAR);
        Bitmap res = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(resized, res);
        bgr.release();
        resized.release();
        return res;
    }
    //剪裁图片为目标ratio，然后resize
    public static Bitmap cropResize(Bitmap src, int _width, int _height) {
        int width = src.getWidth(), height = src.getHeight();
        double originRatio = width/(double)height;
        double targetRatio = _width/(double)_height;
        Mat bgr = new Mat();
        Mat resized = new Mat();
        if(originRatio>targetRatio) {//水平剪裁
            // Wider than the target: keep the full height and a centred strip of width
            // targetRatio*height; 1920x1080 to 640x640 keeps a 1080-wide strip starting at x 420.
            int cropRegionWidth = (int) (targetRatio * height);
            Bitmap cropped = Bitmap.createBitmap(src,(width - cropRegionWidth) / 2,0,cropRegionWidth,height);
            Utils.bitmapToMat(cropped, bgr);
            Imgproc.resize(bgr, resized, new Size(_width, _height));
        }else if(originRatio<targetRatio){//垂直剪裁
            // Taller than the target: keep the full width and a centred band of height
            // width/targetRatio; 720x1280 to 640x480 gives a band 540 high starting at y 370.
            int cropRegionHeight = (int) (width/targetRatio);
            Bitmap cropped = Bitmap.createBitmap(src,0,(height - cropRegionHeight) / 2,width,cropRegionHeight);
            Utils.bitmapToMat(cropped, bgr);
            Imgproc.resize(bgr, resized, new Size(_width, _height));
        }else{
            // Only an exactly equal ratio reaches this branch, and the whole bitmap is resized
            // without cropping.
            Utils.bitmapToMat(src, bgr);
            double widthScale = _width / (double)width, heightScale = _height / (double)height;
            Imgproc.resize(bgr, resized, new Size(_width, _height), widthScale, heightScale, Imgproc.INTER_LINEAR);
        }
        Bitmap res = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(resized, res);
        bgr.release();
        resized.release();
        return res;
    }

    public static Bitmap smooth(Bitmap bitmap, boolean sharpen, float radius, float amount, float scale, int threshold, int edgeSoften) {

        int width = bitmap.getWidth(), height = bitmap.getHeight();

        Mat bgr = new Mat();
        Utils.bitmapToMat(bitmap, bgr);
        // Dropping alpha leaves three bytes per pixel, which the width*height*3 buffers below rely
        // on.
        Imgproc.cvtColor(bgr, bgr, Imgproc.COLOR_RGBA2RGB);
        Mat soften = new Mat();
        // The kernel side 2*radius+1 is odd for a whole radius; radius 2 gives a 5x5 blur.
        Imgproc.GaussianBlur(bgr, soften, new org.opencv.core.Size(2*radius+1, 2*radius+1), 0, 0);
        if(sharpen) {
            Mat edge = new Mat();
            // A wider blur of the softened image, 9x9 for radius 2, is the reference; its
            // difference from the softened image is the detail that sharpening boosts.
            Imgproc.GaussianBlur(soften, edge, new org.opencv.core.Size(4 * radius + 1, 4 * radius + 1), 0, 0);

            byte[] softenMatData = new byte[width * height * 3];
            byte[] edgeMatData = new byte[width * height * 3];
            soften.get(0, 0, softenMatData);
            edge.get(0, 0, edgeMatData);
            for (int i = 0; i != height; ++i) {
                for (int j = 0; j != width; ++j) {
                    // Offset of the pixel's first byte in the row-major buffer, three bytes per
                    // pixel.
                    int blue = width * i * 3 + j * 3;
                    int b = softenMatData[blue] & 0xff;
                    int ob = edgeMatData[blue] & 0xff;
                    int green = blue + 1;
                    int g = softenMatData[green] & 0xff;
                    int og = edgeMatData[green] & 0xff;
                    int red = blue + 2;
                    int r = softenMatData[red] & 0xff;
                    int or = edgeMatData[red] & 0xff;
                    // Only pixels where some channel differs from the reference by more than
                    // threshold are changed; each channel moves away from the reference by scale
                    // times the difference, so 150 against 130 with scale 0.5 becomes 160.
                    if (Math.abs(b - ob) > threshold || Math.abs(g - og) > threshold || Math.abs(r - or) > threshold) {
                        b = (int) (b + (b - ob) * scale);
                        b = clamp(b);
                        g = (int) (g + (g - og) * scale);
                        g = clamp(g);
                        r = (int) (r + (r - or) * scale);
                        r = clamp(r);
                        softenMatData[blue] = (byte) (b & 0xff);
                        softenMatData[green] = (byte) (g & 0xff);
                        softenMatData[red] = (byte) (r & 0xff);
                    }
                }
            }
            // The edited bytes are written back into the softened Mat, which is what gets copied
            // to the returned bitmap.
            soften.put(0, 0, softenMatData);
            edge.release();

        }
        Bitmap smoothBitmap = Bitmap.createBitmap(
                bitmap.getWidth(),
                bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(soften, smoothBitmap);
        bgr.release();
        soften.release();
        return smoothBitmap;
    }

    private static int clamp(int c){
        // Keeps a channel in the byte range: 300 becomes 255 and -12 becomes 0.
        return c>255?255 : c<0?0:c;
    }
}
