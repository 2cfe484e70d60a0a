package com.bravador;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;

/**
 * Stand-in for the native methods of com.bravador.RTVideoCapture (Robolectric hands them here:
 * shadows= in robolectric.properties): while capturing it hands the live picture last shown by
 * RTVideoLive, cut by scale and offset, to the capture as NV12 frames of the asked size, 25 a second.
 */
@Implements(RTVideoCapture.class)
public class RTVideoCaptureNative {
    @RealObject
    RTVideoCapture capture;
    static volatile RTVideoCapture capturing;
    static float scale = 1, offsetX, offsetY;

    @Implementation
    protected int startCapture(int width, int height) {
        RTVideoCapture capture = this.capture;
        capturing = capture;
        new Thread(() -> {
            while (capturing == capture) {
                byte[] f = RTVideoLive.shown;
                if (f != null) capture.onVideoCaptureCallback(nv12(f, width, height), width * height * 3 / 2, width, height);
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "rt-capture").start();
        return 0;
    }

    static ByteBuffer nv12(byte[] frame, int width, int height) {
        String[] size = new String(frame, 0, Math.min(frame.length, 64)).split("\n")[0].split(" ")[2].split("x");
        int bw = Integer.parseInt(size[0]) / 10, bh = Integer.parseInt(size[1]) / 10, start = frame.length - bw * bh;
        byte[] out = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sx = (int) (((x / (float) width) / scale + offsetX * (1 - 1 / scale)) * bw);
                int sy = (int) (((y / (float) height) / scale + offsetY * (1 - 1 / scale)) * bh);
                out[y * width + x] = frame[start + Math.min(sy, bh - 1) * bw + Math.min(sx, bw - 1)];
            }
        }
        for (int i = width * height; i < out.length; i++) out[i] = (byte) 128;
        return ByteBuffer.wrap(out);
    }

    @Implementation
    protected int stopCapture() {
        if (capturing == capture) capturing = null;
        return 0;
    }

    @Implementation
    protected int setOffectX(float percent) {
        offsetX = Math.max(0, Math.min(1, percent));
        return 0;
    }

    @Implementation
    protected int setOffectY(float percent) {
        offsetY = Math.max(0, Math.min(1, percent));
        return 0;
    }

    @Implementation
    protected int setScale(float f) {
        scale = Math.max(1, f);
        return 0;
    }
}
