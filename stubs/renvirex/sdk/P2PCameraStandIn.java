// Stand-in for the P2P camera maker's native library libp2ptransdk.so (the natives declared in
// renvirex.sdk.p2ptransdk) and for the camera behind it. Robolectric hands p2ptransdk's native calls
// to it (src/test/resources/robolectric.properties: shadows=renvirex.sdk.P2PCameraStandIn).
// The camera listens at 127.0.0.1 (P2P server port 6000, camera port 6800); the fixed addresses the
// app names (203.0.113.10, 172.16.10.1) reach it only when the setting -Dp2p.host=127.0.0.1 points
// them here; no socket is opened. The camera keeps its uid (-Dp2p.uid, else the one the app is
// built for), password "admin", flip state and the commands it received; it draws each picture from
// that state and a frame counter and sends it as a JPEG frame; its decoder gives I420 back, and its
// MP4 writer stores the frames as a Motion-JPEG MP4 file.
package renvirex.sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

@Implements(value = p2ptransdk.class, isInAndroidSdk = false)
public class P2PCameraStandIn {
    static final String LISTEN = "127.0.0.1";
    static final int SERVER_PORT = 6000, CAMERA_PORT = 6800, WIDTH = 320, HEIGHT = 240, FPS = 15;
    static final int HEADER = 28; // frame header: short, short type, int time s, int time ms, short chn, short I-frame, int w, int h, int seq

    /** The camera's state. */
    public static final String uid = System.getProperty("p2p.uid", "700C0703B02720207");
    static final String password = "admin";
    public static volatile byte flip = 0;
    public static final List<Packet> received = Collections.synchronizedList(new ArrayList<>());
    static int frameNo = 0;
    static final int liveBuffer = 60;

    public static class Packet {
        public final int msgId;
        public final byte[] data;

        Packet(int msgId, byte[] data) {
            this.msgId = msgId;
            this.data = data;
        }
    }

    static class Frame {
        final int msg, userData;
        final byte[] data;

        Frame(int msg, int userData, byte[] data) {
            this.msg = msg;
            this.userData = userData;
            this.data = data;
        }
    }

    static class Reader {
        final Queue<Frame> frames = new ConcurrentLinkedQueue<>();
        volatile Session live;
        long lastFrame;
    }

    static class Session {
        final Client client;

        Session(Client client) {
            this.client = client;
        }
    }

    static class Client {
        final Reader reader;
        volatile boolean online;
        String name, psw;

        Client(Reader reader) {
            this.reader = reader;
        }
    }

    static class Decoder {
        byte[] i420;
        int width, height, time;
    }

    static final Map<Long, Object> objects = new ConcurrentHashMap<>();
    static final AtomicLong handles = new AtomicLong(1);
    static volatile Reader searchReader;

    static long add(Object o) {
        long h = handles.getAndIncrement();
        objects.put(h, o);
        return h;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(long h) {
        return (T) objects.get(h);
    }

    /** Where an address the app names leads: the p2p.host setting, else the address itself. */
    static boolean reaches(String ip, int port, int listenPort) {
        return LISTEN.equals(System.getProperty("p2p.host", ip)) && port == listenPort;
    }

    /** A string in a fixed-size NUL-padded field. */
    static byte[] field(String s, int len) {
        return Arrays.copyOf(s.getBytes(StandardCharsets.UTF_8), len);
    }

    static byte[] le(int size, Object... values) {
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        for (Object v : values) {
            if (v instanceof Short) b.putShort((Short) v);
            else if (v instanceof Integer) b.putInt((Integer) v);
            else b.put((byte[]) v);
        }
        return b.array();
    }

    // ---- readers and frames

    @Implementation
    protected static long P2PCreateReader() {
        return add(new Reader());
    }

    @Implementation
    protected static long P2PReaderGetFrame(long hReader) {
        Reader r = get(hReader);
        if (r == null) return 0;
        Session live = r.live;
        long now = System.currentTimeMillis();
        if (live != null && live.client.online && now - r.lastFrame >= 1000 / FPS) {
            r.lastFrame = now;
            r.frames.add(new Frame(0, 1, picture(now)));
        }
        Frame f = r.frames.poll();
        return f == null ? 0 : add(f);
    }

    @Implementation
    protected static int P2PReaderFreeFrame(long hFrame) {
        objects.remove(hFrame);
        return 0;
    }

    @Implementation
    protected static int P2PReaderGetSize(long hReader) {
        Reader r = get(hReader);
        return r == null ? 0 : r.frames.size();
    }

    @Implementation
    protected static int P2PFrameGetMsg(long hFrame) {
        return ((Frame) get(hFrame)).msg;
    }

    @Implementation
    protected static int P2PFrameGetUserData(long hFrame) {
        return ((Frame) get(hFrame)).userData;
    }

    @Implementation
    protected static int P2PFrameGetLength(long hFrame) {
        return ((Frame) get(hFrame)).data.length;
    }

    @Implementation
    protected static int P2PFrameGetData(long hFrame, byte[] pData, int nCount) {
        byte[] d = ((Frame) get(hFrame)).data;
        int n = Math.min(Math.min(nCount, d.length), pData.length);
        System.arraycopy(d, 0, pData, 0, n);
        return n;
    }

    @Implementation
    protected static int P2PDeleteObject(long hObj) {
        Object o = objects.remove(hObj);
        if (o instanceof Reader && o == searchReader) searchReader = null;
        for (Object r : objects.values()) if (r instanceof Reader && ((Reader) r).live == o) ((Reader) r).live = null;
        return 0;
    }

    // ---- search: the camera answers with its uid (64 bytes) and IP (32 bytes), message 3

    @Implementation
    protected static int P2PStartSearchClient(long nClient, int nPeerType) {
        searchReader = get(nClient);
        return P2PClientScan(nPeerType);
    }

    @Implementation
    protected static int P2PClientScan(int nPeerType) {
        Reader r = searchReader;
        if (r != null && LISTEN.equals(System.getProperty("p2p.host"))) r.frames.add(new Frame(3, 0, le(96, field(uid, 64), field(LISTEN, 32))));
        return 0;
    }

    // ---- client: login at the P2P server, which asks for the camera's address (message 1); the
    // camera then reports the client's state (message 4: 2 online, 1 offline) and the login result
    // (message 5: 0 and its live buffer, or 2 for a wrong password)

    @Implementation
    protected static long P2PCreateClient(long nIPSet, int nPeerType, int nMode, int HeaderSize, int bConn) {
        return add(new Client(get(nIPSet)));
    }

    @Implementation
    protected static long P2PCreateSearchSession(long nClient, String UID) {
        return add(UID);
    }

    @Implementation
    protected static int P2PClientLogin(long hClient, int nConnType, String UID, int nListenerUID, int nInfo, String Name, String Psw, String SvrUID, int bLogin) {
        Client c = get(hClient);
        c.name = Name;
        c.psw = Psw;
        boolean known = reaches(UID, nListenerUID, SERVER_PORT) && uid.equals(Name);
        c.reader.frames.add(known ? new Frame(1, 0, new byte[0]) : new Frame(4, 0, le(4, 1)));
        return known ? 0 : -1;
    }

    @Implementation
    protected static int P2PClientSetAddr(long hClient, int nConnType, String strAddr, int nPort) {
        Client c = get(hClient);
        if (!reaches(strAddr, nPort, CAMERA_PORT)) {
            c.reader.frames.add(new Frame(4, 0, le(4, 1)));
            return -1;
        }
        c.online = password.equals(c.psw);
        if (c.online) c.reader.frames.add(new Frame(4, 0, le(4, 2)));
        c.reader.frames.add(new Frame(5, 0, c.online ? le(12, 0, (short) 0, (short) 0, (short) liveBuffer, (short) 0) : le(4, 2)));
        return 0;
    }

    @Implementation
    protected static int P2PClientLogout(long hClient) {
        Client c = get(hClient);
        if (c != null) c.online = false;
        return 0;
    }

    /** A command: the camera keeps it, applies it (20016 sets the flip) and replies msgId + 1 with what it applied. */
    @Implementation
    protected static int P2PClientSend(long hClient, int bSendType, int GroupID, byte[] buf, int bufsize) {
        Client c = get(hClient);
        if (c == null || !c.online) return -1;
        byte[] data = buf == null ? new byte[0] : Arrays.copyOf(buf, bufsize);
        received.add(new Packet(bSendType, data));
        if (bSendType == 20016 && data.length > 0) flip = data[0];
        c.reader.frames.add(new Frame(bSendType + 1, GroupID, data));
        return bufsize;
    }

    /** Session type 1 is the live video: its frames go to the given reader while the client is online. */
    @Implementation
    protected static long P2PCreateSession(long nClient, int bType, long hFrameDecoder, byte[] sync, int bSyncLen, int bDecoder, int bCB) {
        Session s = new Session(get(nClient));
        Reader r = get(hFrameDecoder);
        if (bType == 1 && r != null) r.live = s;
        return add(s);
    }

    /** The camera's picture: sky over ground, a bar moving with the frame count, upside down when flipped. */
    static synchronized byte[] picture(long now) {
        int n = frameNo++;
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < HEIGHT; y++) {
            int row = flip == 1 ? HEIGHT - 1 - y : y;
            for (int x = 0; x < WIDTH; x++) {
                img.setRGB(x, y, Math.abs(x - n * 8 % WIDTH) < 6 ? 0xffffff : row < HEIGHT / 2 ? 0x80c0ff : 0x204020);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(le(HEADER, (short) 0, (short) 1, (int) (now / 1000), (int) (now % 1000), (short) 0, (short) 1, WIDTH, HEIGHT, n), 0, HEADER);
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---- decoder: a frame's JPEG to I420, with a result header of 28 bytes

    @Implementation
    protected static long P2PCreateFrameDecoder(int nBMP, int nWidth, int nHeight) {
        return add(new Decoder());
    }

    @Implementation
    protected static int P2PFrameDecode(long hFrame, byte[] pFrameBuffer, int nLen, int nSeq) {
        Decoder d = get(hFrame);
        BufferedImage img;
        try {
            img = ImageIO.read(new ByteArrayInputStream(pFrameBuffer, nLen + HEADER, nSeq - HEADER));
        } catch (IOException e) {
            img = null;
        }
        if (d == null || img == null) return 0;
        int w = img.getWidth(), h = img.getHeight(), ySize = w * h;
        byte[] yuv = new byte[ySize * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = img.getRGB(x, y), r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
                yuv[y * w + x] = (byte) (0.299 * r + 0.587 * g + 0.114 * b);
                if (x % 2 == 0 && y % 2 == 0) {
                    int c = ySize + y / 2 * (w / 2) + x / 2;
                    yuv[c] = (byte) (128 - 0.169 * r - 0.331 * g + 0.5 * b);
                    yuv[c + ySize / 4] = (byte) (128 + 0.5 * r - 0.419 * g - 0.081 * b);
                }
            }
        }
        d.i420 = yuv;
        d.width = w;
        d.height = h;
        d.time = ByteBuffer.wrap(pFrameBuffer, nLen + 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        return 1;
    }

    @Implementation
    protected static int P2PGetResultHeaderLength(long hClient) {
        return HEADER;
    }

    @Implementation
    protected static int P2PGetResultHeader(long hClient, byte[] pHeader, int headerSize) {
        Decoder d = get(hClient);
        byte[] head = le(HEADER, (short) 1, (short) 0, d.width, d.height, d.time, 1, 0, d.i420.length);
        System.arraycopy(head, 0, pHeader, 0, Math.min(headerSize, HEADER));
        return HEADER;
    }

    @Implementation
    protected static int P2PGetResultByteData(long hClient, byte[] pData, int nCount) {
        Decoder d = get(hClient);
        int n = Math.min(nCount, d.i420.length);
        System.arraycopy(d.i420, 0, pData, 0, n);
        return n;
    }

    @Implementation
    protected static int P2PReleaseResultData(long hClient) {
        Decoder d = get(hClient);
        if (d != null) d.i420 = null;
        return 0;
    }

    @Implementation
    protected static int P2PDeleteFrameDecoder(long hFrame) {
        objects.remove(hFrame);
        return 0;
    }

    // ---- MP4: ftyp, mdat with each frame's JPEG, and at close the moov that indexes them

    static class Mp4 {
        final RandomAccessFile file;
        final List<Integer> sizes = new ArrayList<>();
        final List<Long> times = new ArrayList<>();
        final long mdat;
        int width, height;

        Mp4(String path) throws IOException {
            file = new RandomAccessFile(path, "rw");
            file.setLength(0);
            file.write(box("ftyp", "isom".getBytes(), ints(512), "isomiso2mp41".getBytes()));
            mdat = file.getFilePointer();
            file.write(box("mdat"));
        }

        synchronized void add(byte[] frame, int size) throws IOException {
            ByteBuffer b = ByteBuffer.wrap(frame, 0, size).order(ByteOrder.LITTLE_ENDIAN);
            times.add(b.getInt(4) * 1000L + b.getInt(8));
            width = b.getInt(16);
            height = b.getInt(20);
            sizes.add(size - HEADER);
            file.write(frame, HEADER, size - HEADER);
        }

        synchronized void close() throws IOException {
            long end = file.getFilePointer();
            file.seek(mdat);
            file.writeInt((int) (end - mdat));
            file.seek(end);
            int n = sizes.size(), duration = 0;
            ByteArrayOutputStream stts = new ByteArrayOutputStream(), stsz = new ByteArrayOutputStream();
            for (int i = 0; i < n; i++) {
                int delta = i + 1 < n ? (int) (times.get(i + 1) - times.get(i)) : 1000 / FPS;
                duration += delta;
                stts.write(ints(1, delta));
                stsz.write(ints(sizes.get(i)));
            }
            byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
            byte[] entry = box("jpeg", new byte[6], shorts(1), new byte[16], shorts(width, height),
                    ints(0x480000, 0x480000, 0), shorts(1), new byte[32], shorts(24, 0xffff));
            byte[] stbl = box("stbl", box("stsd", ints(0, 1), entry), box("stts", ints(0, n), stts.toByteArray()),
                    box("stsc", ints(0, 1, 1, n, 1)), box("stsz", ints(0, 0, n), stsz.toByteArray()), box("stco", ints(0, 1, (int) mdat + 8)));
            byte[] minf = box("minf", box("vmhd", ints(1), new byte[8]), box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
            byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, 1000, duration), shorts(0x55c4, 0)),
                    box("hdlr", ints(0, 0), "vide".getBytes(), new byte[12], "VideoHandler\0".getBytes()), minf);
            byte[] tkhd = box("tkhd", ints(3, 0, 0, 1, 0, duration), new byte[16], matrix, ints(width << 16, height << 16));
            file.write(box("moov", box("mvhd", ints(0, 0, 0, 1000, duration, 0x10000), shorts(0x100), new byte[10], matrix,
                    new byte[24], ints(2)), box("trak", tkhd, mdia)));
            file.close();
        }

        static byte[] box(String type, byte[]... parts) throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (byte[] p : parts) body.write(p);
            ByteBuffer b = ByteBuffer.allocate(8 + body.size()).putInt(8 + body.size()).put(type.getBytes()).put(body.toByteArray());
            return b.array();
        }

        static byte[] ints(int... v) {
            ByteBuffer b = ByteBuffer.allocate(4 * v.length);
            for (int i : v) b.putInt(i);
            return b.array();
        }

        static byte[] shorts(int... v) {
            ByteBuffer b = ByteBuffer.allocate(2 * v.length);
            for (int i : v) b.putShort((short) i);
            return b.array();
        }
    }

    @Implementation
    protected static long MP4Open(String szFileName, int nWidth, int nHeight) {
        try {
            return add(new Mp4(szFileName));
        } catch (IOException e) {
            return 0;
        }
    }

    @Implementation
    protected static int MP4AddFrame(long dwObj, byte[] buf, int bufsize) {
        try {
            ((Mp4) get(dwObj)).add(buf, bufsize);
            return 0;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    @Implementation
    protected static int MP4Close(long dwObj) {
        try {
            ((Mp4) objects.remove(dwObj)).close();
            return 0;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }
}
