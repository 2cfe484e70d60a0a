package com.bravador;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.function.Consumer;

/**
 * Stand-in for the settings side of the "rt" camera that RTCamera plays: power frequency, OSD,
 * clock, factory reset, firmware upgrade, Wi-Fi, image (WDR, mirror, flip, video mode), card space
 * and format, and recording settings. RTCamera hands it every command its own switch does not
 * answer. Files the app uploads (firmware image, OSD fonts) come over a one-shot loopback TCP port
 * named in the reply. Card space is counted from RTCamera's card folder against cardCapacity.
 */
public class RTCameraSettings {
    public static int powerFrequency, osd, wifiChannel, loop, recResolution, recFps, recBitrate;
    public static String osdName, ssid, pwd, iqVersion = "IQ1.0";
    public static long cardCapacity = 8L << 30, clockOffset;
    public static String timeZone;
    static String pendingOsd;
    static byte[] image;
    static int imageSize;

    static {
        reset();
    }

    /** Factory settings. */
    static void reset() {
        powerFrequency = 50;
        osd = 0;
        osdName = "";
        wifiChannel = 6;
        ssid = "RT-UFO";
        pwd = "12345678";
        loop = 0;
        recResolution = 2;
        recFps = 25;
        recBitrate = 8192;
        RTCamera.wdr = RTCamera.mirror = RTCamera.flip = 0;
        RTCamera.recordLength = 60;
    }

    static JSONObject st(String t, int status) throws JSONException {
        return RTCamera.res(t + "_res", "status", status);
    }

    static JSONObject[] answer(JSONObject c, String t) throws JSONException, IOException {
        File card = RTCamera.sdCard;
        switch (t) {
            case "getdeviceparameter":
                return new JSONObject[]{RTCamera.res(t + "_res", "powerfrequency", powerFrequency, "iqversion", iqVersion,
                        "fwversion", "" + RTCamera.firmware, "wifichannel", wifiChannel, "ssid", ssid, "pwd", pwd)};
            case "setpowerfrequency":
                powerFrequency = c.getInt("powerfrequency");
                return new JSONObject[]{st(t, 0x12300)};
            case "getosdstatus":
                return new JSONObject[]{RTCamera.res(t + "_res", "status", 0, "osd", osd, "osdname", osdName)};
            case "setosdonoff":
                osd = c.getInt("osd");
                return new JSONObject[]{st(t, 0x1132)};
            case "sendfontfile": {
                // the camera draws ASCII itself; other characters need the phone's font files first
                StringBuilder text = new StringBuilder();
                boolean ascii = true;
                for (String code : c.getString("remind").replaceAll("[\\[\\] ]", "").split(",")) {
                    if (code.isEmpty()) continue;
                    text.append((char) Integer.parseInt(code));
                    ascii &= Integer.parseInt(code) < 0x80;
                }
                pendingOsd = text.toString();
                if (ascii) return new JSONObject[]{st(t, 0x11402)};
                if (c.getInt("filesize") == 0) return new JSONObject[]{st(t, 0x11410)};
                int port = receive(fonts -> osdName = pendingOsd);
                return new JSONObject[]{RTCamera.res(t + "_res", "status", 0x11400, "port", port)};
            }
            case "setfontstring":
                osdName = c.getString("string");
                return new JSONObject[]{st(t, 0x11500)};
            case "nvramresettodefault":
                reset();
                return new JSONObject[]{st(t, 0x13000)};
            case "synctime": {
                String when = String.format("%04d-%02d-%02d %02d:%02d:%02d %s", c.getInt("year"), c.getInt("month"),
                        c.getInt("day"), c.getInt("hour"), c.getInt("min"), c.getInt("sec"), c.getString("timezone"));
                try {
                    clockOffset = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").parse(when).getTime() - System.currentTimeMillis();
                    timeZone = c.getString("timezone");
                } catch (java.text.ParseException e) {
                    return new JSONObject[]{st(t, 0x11210)};
                }
                return new JSONObject[]{st(t, 0x11200)};
            }
            case "sendfwbin":
                image = null;
                imageSize = c.getInt("filesize");
                return new JSONObject[]{RTCamera.res(t + "_res", "status", 0x12500, "port", receive(b -> image = b))};
            case "upgradefw": {
                // the image starts with its version number on a line of its own
                byte[] b = image;
                String head = b == null ? "" : new String(b, "UTF-8").split("\n", 2)[0].trim();
                boolean ok = b != null && b.length == imageSize && head.matches("\\d+");
                if (ok) RTCamera.firmware = Integer.parseInt(head);
                return new JSONObject[]{st(t, ok ? 0x12704 : 0x12714)};
            }
            case "setwifiparameters":
                wifiChannel = c.getInt("wifichannel");
                ssid = c.getString("ssid");
                pwd = c.getString("pwd");
                return new JSONObject[]{st(t, 0x12800)};
            case "setwdr":
                RTCamera.wdr = c.getInt("wdr");
                return new JSONObject[]{st(t, 0x10200)};
            case "setmirror":
                RTCamera.mirror = c.getInt("mirror");
                return new JSONObject[]{st(t, 0x11500)};
            case "setflip":
                RTCamera.flip = c.getInt("flip");
                return new JSONObject[]{st(t, 0x11600)};
            case "setvideoparameters":
                RTCamera.bitrate = c.getInt("bitrate");
                RTCamera.fps = c.getInt("fps");
                RTCamera.resolution = c.getInt("resolution");
                return new JSONObject[]{st(t, 0x11800)};
            case "getsdspace": {
                if (card == null) return new JSONObject[]{RTCamera.res(t + "_res", "errorcode", 3, "sdspace", 0, "totalspace", 0)};
                double free = 100.0 * (cardCapacity - used(card)) / cardCapacity, total = cardCapacity / (double) (1L << 30);
                return new JSONObject[]{RTCamera.res(t + "_res", "errorcode", 0, "sdspace", (int) free,
                        "sdspace_decimals", free - (int) free, "totalspace", (int) total, "totalspace_decimals", total - (int) total)};
            }
            case "setsdformat":
                if (card == null) return new JSONObject[]{st(t, 0x10510)};
                File[] files = card.listFiles();
                for (int i = 0; files != null && i < files.length; i++) delete(files[i]);
                return new JSONObject[]{st(t, 0x10500)};
            case "getrecordstatus":
                return new JSONObject[]{RTCamera.res(t + "_res", "capability", RTCamera.capability, "length", RTCamera.recordLength,
                        "recstatus", RTCamera.recording != null ? 1 : 0, "loop", loop, "resolution", recResolution,
                        "fps", recFps, "bitrate", recBitrate)};
            case "setlooprecordstatus":
                loop = c.getInt("loop");
                return new JSONObject[]{st(t, 0x12200)};
            case "setrecordlength":
                RTCamera.recordLength = c.getInt("length");
                return new JSONObject[]{st(t, 0x11D00)};
            case "setrecordparameters":
                recBitrate = c.getInt("bitrate");
                recFps = c.getInt("fps");
                recResolution = c.getInt("resolution");
                return new JSONObject[]{st(t, 0x11E00)};
            default:
                return new JSONObject[]{RTCamera.status(t, 0, true)};
        }
    }

    /** Opens a loopback port that takes one upload (all bytes up to the sender's close). */
    static int receive(Consumer<byte[]> done) throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(30000);
        new Thread(() -> {
            try (ServerSocket ss = server; Socket s = ss.accept(); InputStream in = s.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                done.accept(out.toByteArray());
            } catch (IOException ignored) {
            }
        }, "rt-camera-upload").start();
        return server.getLocalPort();
    }

    static long used(File f) {
        File[] files = f.listFiles();
        long n = f.isFile() ? f.length() : 0;
        for (int i = 0; files != null && i < files.length; i++) n += used(files[i]);
        return n;
    }

    static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) delete(files[i]);
        f.delete();
    }
}
