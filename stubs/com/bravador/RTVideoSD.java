package com.bravador;

import android.view.Surface;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the camera library's file player (the JNI class com.bravador.RTVideoSD): start()
 * reads an MP4 written by the stand-in recorders (Mp4File), raises its length in frames (Total_Pts),
 * then plays it at 25 frames a second, raising Play_End at the end; SeekTo raises Seek_Status.
 */
public class RTVideoSD {
    static Surface surface;
    static volatile int curPts, totalPts;
    static volatile boolean playing, paused;

    public static int DrawInit(Surface s) {
        surface = s;
        return 0;
    }

    public static int init() {
        curPts = totalPts = 0;
        return 0;
    }

    public static int start(int type, int enableAudio, String path) {
        totalPts = 0;
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            in.skipBytes(24);
            String head;
            while ((head = readLine(in)) != null) {
                String[] size = head.split(" ")[2].split("x");
                in.skipBytes(Integer.parseInt(size[0]) * Integer.parseInt(size[1]) / 100);
                totalPts++;
            }
        } catch (IOException | RuntimeException e) {
            return -1;
        }
        RTDeviceCmd.notify(RTNativeCallBack.JNI_NOTIFY_Total_Pts, "" + totalPts);
        playing = true;
        new Thread(() -> {
            while (playing && curPts < totalPts) {
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    return;
                }
                if (!paused) curPts++;
            }
            if (playing) RTDeviceCmd.notify(RTNativeCallBack.JNI_NOTIFY_Play_End, "" + curPts);
        }, "rt-sd-play").start();
        return 0;
    }

    static String readLine(DataInputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') b.append((char) c);
        return c == -1 ? null : b.toString();
    }

    public static int stop() {
        playing = false;
        return 0;
    }

    public static int exit() {
        return stop() + init();
    }

    public static int getCurPts() {
        return curPts;
    }

    public static int SeekTo(int pts) {
        boolean ok = pts >= 0 && pts <= totalPts;
        if (ok) curPts = pts;
        RTDeviceCmd.notify(RTNativeCallBack.JNI_NOTIFY_Seek_Status, ok ? "1" : "0");
        return ok ? 0 : -1;
    }

    public static int videoPause(int pause) {
        paused = pause == 1;
        return 0;
    }
}
