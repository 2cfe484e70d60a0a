package fpvht;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Stand-in for the fpvHT plane (a Wi-Fi camera plane the app talks to over UDP), on loopback.
 * It listens for commands on its port (the app's fpvht.port) and answers to the sender's address on
 * the app's port (fpvht.localPort), each datagram led by its kind as UdpRecvSocket reads it:
 * 'A' acks (a handshake is answered with the frame rate and the 19-byte firmware version),
 * 'C' remote button presses (1 photo, 2 video), 'J' chunks of the JPEG frames it draws and encodes
 * itself at its frame rate while the camera is on. Control frames (type 2) are checked: header 0x66,
 * tail 0x99, XOR of bytes 1..5 in byte 6; the last good one is kept.
 *
 * Run beside the app: java -cp target/classes fpvht.PlaneStandIn [fps]; type "photo" or
 * "video" to press the plane's buttons.
 */
public class PlaneStandIn {
    private static final int CHUNK = 1024;

    private final int fps;
    private final String version;
    private final int appPort;
    private DatagramSocket socket;
    private InetAddress app = InetAddress.getLoopbackAddress();
    private volatile boolean cameraOn;
    private volatile byte[] controlFrame;
    private volatile int goodFrames;
    private volatile int badFrames;
    private int seq;

    public PlaneStandIn(int port, int appPort, int fps, String version) throws IOException {
        this.appPort = appPort;
        this.fps = fps;
        this.version = version;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void start() {
        new Thread(this::listen, "plane-cmd").start();
        new Thread(this::stream, "plane-video").start();
    }

    public void stop() {
        socket.close();
    }

    public boolean isCameraOn() {
        return cameraOn;
    }

    /** The last well-formed control frame (8 bytes, 0x66 ... 0x99), or null before the first. */
    public byte[] controlFrame() {
        return controlFrame;
    }

    public int goodFrames() {
        return goodFrames;
    }

    public int badFrames() {
        return badFrames;
    }

    public void pressPhoto() throws IOException {
        send(new byte[]{'C', 0x01});
    }

    public void pressVideo() throws IOException {
        send(new byte[]{'C', 0x02});
    }

    private synchronized void send(byte[] data) throws IOException {
        socket.send(new DatagramPacket(data, data.length, app, appPort));
    }

    private void listen() {
        byte[] buf = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        try {
            while (true) {
                packet.setLength(buf.length);
                socket.receive(packet);
                app = packet.getAddress();
                handle(Arrays.copyOf(buf, packet.getLength()));
            }
        } catch (IOException e) {
            cameraOn = false;
        }
    }

    private void handle(byte[] cmd) throws IOException {
        byte type = cmd[0];
        if (type == 0x02) {
            checkControlFrame(cmd);
        } else if (type == (byte) 0xFF) {
            byte[] ack = new byte[22];
            ack[0] = 'A';
            ack[1] = (byte) 0xFF;
            ack[2] = (byte) fps;
            byte[] v = version.getBytes(StandardCharsets.US_ASCII);
            Arrays.fill(ack, 3, 22, (byte) ' ');
            System.arraycopy(v, 0, ack, 3, Math.min(19, v.length));
            send(ack);
        } else {
            if (type == 0x01 && cmd.length > 1) {
                cameraOn = cmd[1] == 0x01;
            }
            send(cmd.length > 1 ? new byte[]{'A', type, cmd[1]} : new byte[]{'A', type});
        }
    }

    private void checkControlFrame(byte[] cmd) {
        byte[] f = Arrays.copyOfRange(cmd, 1, cmd.length);
        if (f.length == 8 && f[0] == 0x66 && f[7] == (byte) 0x99 && f[6] == (byte) (f[1] ^ f[2] ^ f[3] ^ f[4] ^ f[5])) {
            controlFrame = f;
            goodFrames++;
        } else {
            badFrames++;
        }
    }

    private void stream() {
        int n = 0;
        while (!socket.isClosed()) {
            try {
                if (cameraOn) {
                    sendFrame(encode(n++));
                }
                Thread.sleep(1000 / fps);
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }

    /** Draws frame n: sky and ground split at a horizon that follows the pitch stick, and a bar moving across. */
    byte[] encode(int n) throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        byte[] f = controlFrame;
        int horizon = 120 + (f == null ? 0 : ((f[2] & 0xFF) - 128) / 2);
        g.setColor(new Color(90, 160, 230));
        g.fillRect(0, 0, 320, horizon);
        g.setColor(new Color(70, 130, 50));
        g.fillRect(0, horizon, 320, 240 - horizon);
        g.setColor(Color.WHITE);
        g.fillRect((n * 8) % 320, 0, 8, 240);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private void sendFrame(byte[] jpeg) throws IOException {
        for (int off = 0; off < jpeg.length; off += CHUNK) {
            int len = Math.min(CHUNK, jpeg.length - off);
            ByteBuffer packet = ByteBuffer.allocate(9 + len);
            packet.put((byte) 'J').putInt(seq++).putInt(jpeg.length).put(jpeg, off, len);
            send(packet.array());
        }
    }

    public static void main(String[] args) throws IOException {
        int fps = args.length > 0 ? Integer.parseInt(args[0]) : 10;
        PlaneStandIn plane = new PlaneStandIn(Integer.getInteger("fpvht.port", 8090),
                Integer.getInteger("fpvht.localPort", 8091), fps, "HT-FPV-STANDIN-1.0");
        plane.start();
        System.out.println("plane on 127.0.0.1:" + plane.port() + ", " + fps + " fps; type photo or video");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("photo")) plane.pressPhoto();
            if (line.trim().equals("video")) plane.pressVideo();
            System.out.println("camera " + (plane.isCameraOn() ? "on" : "off") + ", control frames " + plane.goodFrames() + " good, " + plane.badFrames() + " bad");
        }
    }
}
