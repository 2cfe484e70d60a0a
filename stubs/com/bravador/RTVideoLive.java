package com.bravador;

import android.view.Surface;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Stand-in for the camera library's live player (the JNI class com.bravador.RTVideoLive). start()
 * opens the stream named in the RTSP URL from the camera the command link is connected to (RTCamera;
 * the URL's host is not contacted), keeps up to setCacheFrameNum frames before showing one, raises
 * "video shows" on the first frame shown and "disconnect" when the stream breaks or stays silent for
 * the no-data limit (in 50 ms steps), counts frames and bytes, and records the frames into an MP4.
 */
public class RTVideoLive {
    static volatile Socket stream;
    static final ArrayDeque<byte[]> cache = new ArrayDeque<>();
    static final ArrayDeque<Long> received = new ArrayDeque<>();
    static volatile Mp4File record;
    static Surface surface, surface2;
    static byte[] shown;
    static int drawView = 1, useGL30, cacheFrameNum = 1, noDataLimit, decodeCallBack, traffic;
    static boolean showing;

    public static synchronized int init() {
        cache.clear();
        received.clear();
        traffic = 0;
        showing = false;
        return 0;
    }

    public static int start(int useTCP, String url, int filterBadPacket, int reserved) {
        String name = url.substring(url.indexOf('/', "rtsp://".length()) + 1);
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(RTDeviceCmd.host, RTDeviceCmd.port()), 2000);
            s.setSoTimeout(noDataLimit * 50);
            s.getOutputStream().write(("{\"type\":\"rtsp\",\"name\":\"" + name + "\",\"tcp\":" + useTCP + "}\n").getBytes("UTF-8"));
        } catch (IOException | RuntimeException e) {
            RTDeviceCmd.notify(RTNativeCallBack.JNI_NOTIFY_RTSP_OPEN_FAILE, name);
            return -1;
        }
        stream = s;
        new Thread(() -> play(s), "rt-live").start();
        return 0;
    }

    static void play(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                Mp4File rec = record;
                if (rec != null) rec.add(frame);
                if (show(frame)) RTDeviceCmd.notify(RTNativeCallBack.JNI_NOTIFY_START_SHOWLIVE, "1");
            }
        } catch (IOException e) {
            if (stream == s) {
                stop();
                RTDeviceCmd.notify(RTNativeCallBack.JNI_NOTIFY_DISCONNECT, "0");
            }
        }
    }

    /** Caches the frame and shows the oldest one beyond the cache; true for the first one shown. */
    static synchronized boolean show(byte[] frame) {
        long now = System.currentTimeMillis();
        received.add(now);
        while (received.peek() < now - 1000) received.poll();
        traffic += frame.length + 4;
        cache.add(frame);
        if (cache.size() <= Math.max(cacheFrameNum, 0)) return false;
        shown = cache.poll();
        RTNativeCallBack cb = RTDeviceCmd.callBack;
        if (decodeCallBack == 1 && cb != null) cb.CallBack_VideoDecodeData(ByteBuffer.wrap(shown), 0);
        boolean first = !showing;
        showing = true;
        return first;
    }

    public static int stop() {
        Socket s = stream;
        stream = null;
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
        return 0;
    }

    public static int exit() {
        return stop() + init();
    }

    public static synchronized int getFPS() {
        while (!received.isEmpty() && received.peek() < System.currentTimeMillis() - 1000) received.poll();
        return received.size();
    }

    public static synchronized int getCurCacheFrameNum() {
        return cache.size();
    }

    public static synchronized int getReceiveTraffic() {
        return traffic;
    }

    public static int getSaveFrameCount() {
        Mp4File rec = record;
        return rec == null ? 0 : rec.frames();
    }

    public static int startRecMp4(int type, String path, int fps) {
        try {
            record = new Mp4File(new File(path));
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static int stopRecMp4() {
        Mp4File rec = record;
        record = null;
        if (rec != null) rec.close();
        return 0;
    }

    /** Writes the frame last shown through CallBack_PicData. */
    public static int takePic(String path) {
        byte[] f = shown;
        RTNativeCallBack cb = RTDeviceCmd.callBack;
        if (f == null || cb == null) return -1;
        int[] wh = new int[2];
        cb.CallBack_PicData(picture(f, wh), path, wh[0], wh[1]);
        return 0;
    }

    /** A frame's picture as RGBA, one grey pixel per 10x10 block; wh gets its width and height. */
    static ByteBuffer picture(byte[] f, int[] wh) {
        String[] size = new String(f, 0, Math.min(f.length, 64)).split("\n")[0].split(" ")[2].split("x");
        int w = wh[0] = Integer.parseInt(size[0]) / 10, h = wh[1] = Integer.parseInt(size[1]) / 10;
        ByteBuffer rgba = ByteBuffer.allocateDirect(w * h * 4);
        for (int i = 0; i < w * h; i++) {
            byte g = f[f.length - w * h + i];
            rgba.put(g).put(g).put(g).put((byte) 255);
        }
        rgba.rewind();
        return rgba;
    }

    public static synchronized void setCacheFrameNum(int num) {
        cacheFrameNum = num;
    }

    public static void setCallBackDecodeData(int callBack, int block) {
        decodeCallBack = callBack;
    }

    public static void setNoDataToConnLimit(int limit) {
        noDataLimit = limit;
    }

    public static void setFilterBadPic(int filter, int mode) {
    }

    public static void setUseOpenGL30(int use) {
        useGL30 = use;
    }

    public static void setDrawView(int views) {
        drawView = views;
    }

    public static int DrawInit(Surface s) {
        surface = s;
        return 0;
    }

    public static int Draw2Init(Surface s) {
        surface2 = s;
        return 0;
    }

    public static int DrawDestroy() {
        surface = surface2 = null;
        return 0;
    }

    public static int onSurfaceCreate() {
        return 0;
    }

    public static int onSurfaceChange(int width, int height) {
        return 0;
    }

    public static int onDrawFrame(float[] mvp, int changed) {
        return shown == null ? -1 : 0;
    }

    public static int set3D(int on, float[] right, float[] left) {
        drawView = on == 1 ? 2 : 1;
        return 0;
    }
}
