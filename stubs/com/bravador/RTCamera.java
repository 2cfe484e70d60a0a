/*
 * start opens the loopback listener only once and runs an accept thread and a sensor thread, and
 * each accepted socket gets a serve thread. Commands are answered under the class lock by answer,
 * which tries RTCard first, then its own cases, then RTCameraSettings. The sensor thread sends
 * each frame() result to the running recording and to every stream.
 */
package com.bravador;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for the "rt" Wi-Fi camera itself (the device behind the camera library's command link and
 * its RTSP stream). It listens on loopback; each connection first sends one JSON line: a command
 * link sends commands as JSON lines and gets JSON replies and {"type":"notify"} lines back, a stream
 * connection ({"type":"rtsp"}) gets length-prefixed frames at the camera's frame rate. The state is
 * what the app set; a folder stands for the SD card (none = no card).
 * Port: system property rt.camera.port (0 picks a free one); the app's `rt_ufo` preference `ip`
 * must name 127.0.0.1.
 */
public class RTCamera {
    static ServerSocket server;
    static final List<Socket> clients = new CopyOnWriteArrayList<>();
    public static volatile File sdCard;
    public static int resolution = 1, fps = 25, mirror, flip, wdr, bitrate = 4096, capability = 0x3f;
    public static int previewWidth = 1280, previewHeight = 720, recordWidth = 1920, recordHeight = 1080;
    public static int[] isp = {50, 50, 50, 50};
    public static int eis, firmware = 100, iso, colortemp, recordLength = 60;
    public static int[] imagetrans = {1280, 720, 2048};
    static volatile Mp4File recording;
    static final List<DataOutputStream> streams = new CopyOnWriteArrayList<>();
    static final List<OutputStream> links = new CopyOnWriteArrayList<>();
    static int frameNo;

    public static synchronized int start(File card) throws IOException {
        sdCard = card;
        if (server == null) {
            server = new ServerSocket(Integer.getInteger("rt.camera.port", 8554), 8, InetAddress.getLoopbackAddress());
            new Thread(RTCamera::accept, "rt-camera").start();
            new Thread(RTCamera::sensor, "rt-camera-sensor").start();
        }
        System.setProperty("rt.camera.port", "" + server.getLocalPort());
        return server.getLocalPort();
    }

    /** Puts a card in (a folder) or takes it out (null); the camera tells every command link. */
    public static void setCard(File card) throws JSONException {
        sdCard = card;
        for (OutputStream out : links) send(out, notify(RTNativeCallBack.JNI_NOTIFY_SD_STATUS, card != null ? 1 : 0));
    }

    static void send(OutputStream out, JSONObject line) {
        try {
            synchronized (out) {
                out.write((line + "\n").getBytes("UTF-8"));
            }
        } catch (IOException e) {
            links.remove(out);
        }
    }

    /** Drops every link, as when the camera goes out of range; it keeps listening. */
    public static void dropClients() {
        for (Socket s : clients) close(s);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("rt camera on 127.0.0.1:" + start(args.length > 0 ? new File(args[0]) : null));
    }

    static void accept() {
        while (true) {
            try {
                Socket s = server.accept();
                clients.add(s);
                new Thread(() -> serve(s), "rt-camera-client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    static void serve(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            OutputStream out = s.getOutputStream();
            links.add(out);
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject cmd = new JSONObject(line);
                if ("rtsp".equals(cmd.getString("type"))) {
                    links.remove(out);
                    streams.add(new DataOutputStream(out));
                    continue;
                }
                for (JSONObject r : answer(cmd)) send(out, r);
            }
        } catch (IOException | JSONException e) {
            // link closed
        } finally {
            close(s);
        }
    }

    /** Takes a picture every 1/fps s: into the card recording, if one runs, and to every stream. */
    static void sensor() {
        while (server != null) {
            try {
                byte[] frame = frame();
                Mp4File rec = recording;
                if (rec != null) rec.add(frame);
                for (DataOutputStream out : streams) {
                    try {
                        out.writeInt(frame.length);
                        out.write(frame);
                        out.flush();
                    } catch (IOException e) {
                        streams.remove(out);
                    }
                }
                Thread.sleep(1000 / fps);
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }

    /** One picture of the current mode: a header line, then one grey byte per 10x10 block. */
    static synchronized byte[] frame() throws IOException {
        byte[] head = ("frame " + frameNo++ + " " + previewWidth + "x" + previewHeight + " mirror " + mirror
                + " flip " + flip + "\n").getBytes("UTF-8");
        byte[] f = new byte[head.length + previewWidth * previewHeight / 100];
        System.arraycopy(head, 0, f, 0, head.length);
        for (int i = head.length; i < f.length; i++) f[i] = (byte) (isp[2] + (flip == 1 ? f.length - i : i) % 64);
        return f;
    }

    /** A frame as the JPEG of a photo: the player's picture of it (RTVideoLive.picture), each pixel a 10x10 block. */
    static byte[] jpeg(byte[] f) throws IOException {
        int[] wh = new int[2];
        ByteBuffer rgba = RTVideoLive.picture(f, wh);
        BufferedImage p = new BufferedImage(wh[0] * 10, wh[1] * 10, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < p.getHeight(); y++) {
            for (int x = 0; x < p.getWidth(); x++) p.setRGB(x, y, rgba.getInt((y / 10 * wh[0] + x / 10) * 4) >>> 8);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(p, "jpg", out);
        return out.toByteArray();
    }

    static File folder(String name) {
        File d = new File(sdCard, name);
        d.mkdirs();
        return d;
    }

    static JSONObject res(String type, Object... kv) throws JSONException {
        JSONObject o = new JSONObject().put("type", type);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** Status word of a set command: its code in the high bits, 0x10 added on failure. */
    static JSONObject status(String type, int code, boolean ok) throws JSONException {
        return res(type + "_res", "status", (code << 8) | (ok ? 0 : 0x10));
    }

    static JSONObject notify(int code, Object data) throws JSONException {
        return res("notify", "code", code, "data", "" + data);
    }

    static synchronized JSONObject[] answer(JSONObject c) throws JSONException, IOException {
        JSONObject[] onCard = RTCard.answer(c); // the card's file commands
        if (onCard != null) return onCard;
        String t = c.getString("type");
        boolean card = sdCard != null;
        switch (t) {
            case "getvideostatus":
                return new JSONObject[]{notify(RTNativeCallBack.JNI_NOTIFY_SD_STATUS, card ? 1 : 0),
                        notify(RTNativeCallBack.JNI_NOTIFY_REC_RUNNING, recording != null ? 1 : 0),
                        res("getvideostatus_res", "resolution", resolution, "mirror", mirror, "flip", flip, "fps", fps,
                                "width", previewWidth, "height", previewHeight, "wdr", wdr, "capability", capability,
                                "bitrate", bitrate)};
            case "streamvideo":
                return new JSONObject[]{res("streamvideo_res", "rtspname", "media/live" + resolution)};
            case "getvideochangeinfo":
                return new JSONObject[]{res(t, "preview_width", previewWidth, "preview_height", previewHeight,
                        "record_width", recordWidth, "record_height", recordHeight)};
            case "setvideochangeinfo":
                previewWidth = c.getInt("para1");
                previewHeight = c.getInt("para2");
                recordWidth = c.getInt("para3");
                recordHeight = c.getInt("para4");
                return new JSONObject[]{status(t, 0x119, true)};
            case "getispvideoparameter":
                return new JSONObject[]{res(t, "saturation", isp[0], "sharpness", isp[1], "brightness", isp[2],
                        "contrast", isp[3])};
            case "setispvideoparameter":
                isp = new int[]{c.getInt("saturation"), c.getInt("sharpness"), c.getInt("brightness"), c.getInt("contrast")};
                return new JSONObject[]{status(t, 0x11a, true)};
            case "getvideoeisinfo":
                return new JSONObject[]{res(t, "video_eis", eis)};
            case "getversioninfo":
                return new JSONObject[]{res(t, "firmware", firmware)};
            case "getisosensitive":
                return new JSONObject[]{res(t, "isosensitive", iso)};
            case "getcolortemp":
                return new JSONObject[]{res(t, "colortemp", colortemp)};
            case "getimagetrans":
                return new JSONObject[]{res(t, "imagetranswidth", imagetrans[0], "imagetransheight", imagetrans[1],
                        "imagetranskbps", imagetrans[2])};
            case "setmirrorandflip":
                mirror = flip = c.getInt("type_value");
                return new JSONObject[]{status(t, 0x117, true)};
            case "takepicture":
                for (int i = 0; card && i < c.getInt("count"); i++) {
                    try (FileOutputStream f = new FileOutputStream(new File(folder("photo"),
                            String.format("IMG%05d.jpg", frameNo)))) {
                        f.write(jpeg(frame()));
                    }
                }
                return new JSONObject[]{status(t, 0x108, card)};
            case "setrecordstatus":
                boolean on = c.getInt("status") == 1;
                if (on && card && recording == null) recording = new Mp4File(new File(folder("video"), String.format("REC%05d.mp4", frameNo)));
                if (!on && recording != null) {
                    recording.close();
                    recording = null;
                }
                return new JSONObject[]{status(t, 0x106, card), notify(RTNativeCallBack.JNI_NOTIFY_REC_RUNNING, recording != null ? 1 : 0)};
            default:
                return RTCameraSettings.answer(c, t);
        }
    }

    static void close(Socket s) {
        clients.remove(s);
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
