package com.bravador;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Part of the "rt" camera's stand-in (RTCamera): the file commands on its memory card, the folder
 * RTCamera.sdCard (videos in video/, photos in photo/; null = no card). Lists come in one of two
 * forms, listForm (system property rt.camera.list): "items" = a JSON reply with an items array,
 * "file" = a file list ("name,size" lines; video list: 4-byte length + lines as one binary message on
 * the command link; photo index: served on a port). A card-less video list is the file form with an
 * error line. Downloads, thumbnails (a JPEG computed from the file) and the index are served once on
 * a loopback port named in the reply: a 4-byte big-endian length, then the bytes.
 * File types: 0 video, 4 video thumbnail, 2 photo, 8 photo thumbnail; the reply's tag is the
 * command's 4th argument (audio).
 */
public class RTCard {
    public static volatile String listForm = System.getProperty("rt.camera.list", "file");

    /** The reply to a card command, or null when the command is not one. */
    static JSONObject[] answer(JSONObject c) throws JSONException, IOException {
        String t = c.getString("type");
        File card = RTCamera.sdCard;
        switch (t) {
            case "getvideolist": {
                if (card == null) return raw(t, "error: sd card not exist\n");
                List<File> files = files(card, false);
                if (listForm.equals("items")) return new JSONObject[]{items(RTCamera.status(t, 0x10d, true), files)};
                return raw(t, lines(files));
            }
            case "getindexfile": {
                JSONObject r = RTCamera.status(t, 0x10e, true).put("sdisfull", 0);
                if (card == null) return new JSONObject[]{r.put("status", 0x10e02)};
                List<File> files = files(card, true);
                r.put("sdisfull", card.getUsableSpace() == 0 ? 1 : 0);
                if (listForm.equals("items")) return new JSONObject[]{items(r, files)};
                return new JSONObject[]{r.put("port", serve(lines(files).getBytes(StandardCharsets.UTF_8))).put("seed", files.size())};
            }
            case "downloadfile": {
                int type = c.getInt("filetype");
                File f = card == null ? null : file(card, c.getString("filename"), type);
                boolean ok = f != null && f.isFile();
                JSONObject r = RTCamera.status(t, 0x10f, ok).put("tag", c.getInt("audio")).put("port", 0);
                if (!ok) return new JSONObject[]{r};
                byte[] data = type == 4 || type == 8 ? thumbnail(f) : Files.readAllBytes(f.toPath());
                data = Arrays.copyOfRange(data, Math.min(c.getInt("startpos"), data.length), data.length);
                return new JSONObject[]{r.put("port", serve(data))};
            }
            case "downloadfilefinish":
                return new JSONObject[]{RTCamera.status(t, 0x110, true).put("tag", c.getInt("audio"))};
            case "deletefile": {
                File f = card == null ? null : file(card, c.getString("filename"), c.getInt("filetype"));
                return new JSONObject[]{RTCamera.status(t, 0x111, f != null && f.isFile() && f.delete())};
            }
            case "streamvideo": {
                String name = c.optString("filename");
                if (name.isEmpty()) return null; // the live stream
                File f = card == null ? null : file(card, name, 0);
                return new JSONObject[]{RTCamera.status(t, 0x112, f != null && f.isFile())};
            }
            default:
                return null;
        }
    }

    /** The card's videos or photos, by name. */
    static List<File> files(File card, boolean photos) {
        List<File> list = new ArrayList<>();
        File[] all = new File(card, photos ? "photo" : "video").listFiles();
        if (all != null) {
            Arrays.sort(all);
            for (File f : all) {
                String n = f.getName().toLowerCase();
                if (f.isFile() && (photos ? n.endsWith(".jpg") || n.endsWith(".jpeg") : n.endsWith(".mp4") || n.endsWith(".avi"))) list.add(f);
            }
        }
        return list;
    }

    /** The file a name of the given type stands for; a video thumbnail's name is the video's with .jpg. */
    static File file(File card, String name, int type) {
        name = new File(name).getName();
        boolean photo = type == 2 || type == 8;
        if (type == 4) {
            String stem = name.substring(0, name.lastIndexOf('.') + 1);
            for (File f : files(card, false)) if (f.getName().startsWith(stem)) return f;
        }
        return new File(card, (photo ? "photo/" : "video/") + name);
    }

    static JSONObject items(JSONObject r, List<File> files) throws JSONException {
        JSONArray a = new JSONArray();
        for (File f : files) a.put(new JSONObject().put("recpath", f.getName()));
        return r.put("items", a);
    }

    static String lines(List<File> files) {
        StringBuilder b = new StringBuilder();
        for (File f : files) b.append(f.getName()).append(',').append(f.length()).append('\n');
        return b.toString();
    }

    /** A binary message on the command link: a 4-byte big-endian length, then the text. */
    static JSONObject[] raw(String type, String text) throws JSONException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        byte[] m = new byte[b.length + 4];
        for (int i = 0; i < 4; i++) m[i] = (byte) (b.length >>> (24 - 8 * i));
        System.arraycopy(b, 0, m, 4, b.length);
        return new JSONObject[]{new JSONObject().put("type", type + "_res").put("raw", Base64.getEncoder().encodeToString(m))};
    }

    /** Serves the bytes once on a free loopback port (length first); returns the port. */
    static int serve(byte[] data) throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(10000);
        new Thread(() -> {
            try (ServerSocket ss = server; Socket s = ss.accept(); DataOutputStream out = new DataOutputStream(s.getOutputStream())) {
                out.writeInt(data.length);
                out.write(data);
            } catch (IOException ignored) {
            }
        }, "rt-card-transfer").start();
        return server.getLocalPort();
    }

    /** A JPEG 160 wide: the picture scaled down when the file is one, else a grey picture of its bytes. */
    static byte[] thumbnail(File f) throws IOException {
        byte[] data = Files.readAllBytes(f.toPath());
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
        int w = 160, h = src == null ? 90 : Math.max(1, src.getHeight() * w / src.getWidth());
        BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                t.setRGB(x, y, src != null ? src.getRGB(x * src.getWidth() / w, y * src.getHeight() / h)
                        : data.length == 0 ? 0 : (data[(y * w + x) % data.length] & 0xff) * 0x10101);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(t, "jpg", out);
        return out.toByteArray();
    }
}
