package com.bravador;

import android.view.Surface;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * Stand-in for the camera library's file player (the JNI class com.bravador.RTVideoSD): start()
 * reads an MP4 written by the stand-in recorders (Mp4File): a phone file (type 0) or a file on the
 * camera's card (type 1, fetched from RTCamera as a download). It raises its length in seconds of 25
 * frames (Total_Pts) and "video shows", then plays it, raising Play_End at the end; pts are seconds;
 * SeekTo raises Seek_Status.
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
        try (DataInputStream in = new DataInputStream(open(type, path))) {
            in.skipBytes(24);
            String head;
            while ((head = readLine(in)) != null) {
                String[] size = head.split(" ")[2].split("x");
                in.skipBytes(Integer.parseInt(size[0]) * Integer.parseInt(size[1]) / 100);
                totalPts++;
            }
        } catch (Exception e) {
            return -1;
        }
        totalPts = (totalPts + 24) / 25;
        RTDeviceCmd.notify(RTNativeCallBack.JNI_NOTIFY_Total_Pts, "" + totalPts);
        RTDeviceCmd.notify(RTNativeCallBack.JNI_NOTIFY_START_SHOWLIVE, "1");
        playing = true;
        new Thread(() -> {
            while (playing && curPts < totalPts) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                if (!paused) curPts++;
            }
            if (playing) RTDeviceCmd.notify(RTNativeCallBack.JNI_NOTIFY_Play_End, "" + curPts);
        }, "rt-sd-play").start();
        return 0;
    }

    /** The file's bytes: the phone's file, or (type 1) the card's, asked of the camera as a download. */
    static InputStream open(int type, String path) throws IOException, JSONException {
        if (type != 1) return new FileInputStream(path);
        JSONObject r;
        try (Socket s = new Socket(RTDeviceCmd.host, RTDeviceCmd.port())) {
            s.getOutputStream().write((new JSONObject().put("type", "downloadfile").put("filename", path).put("startpos", 0)
                    .put("filetype", 0).put("audio", 0) + "\n").getBytes("UTF-8"));
            r = new JSONObject(new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine());
        }
        DataInputStream in = new DataInputStream(new BufferedInputStream(new Socket(RTDeviceCmd.host, r.getInt("port")).getInputStream()));
        in.readInt();
        return in;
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
