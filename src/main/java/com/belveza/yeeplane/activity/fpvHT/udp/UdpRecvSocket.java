/*
 * Binds one UDP port on a background thread, reads datagrams into one reused 64 KiB buffer and
 * routes each by its first byte to the ack, command or JPEG path. receive() starts the thread and
 * takes the multicast lock. pause() and resume() drop or accept traffic while the socket stays
 * open, and close() ends the loop by closing the socket. Listeners are called on that thread.
 */
package com.belveza.yeeplane.activity.fpvHT.udp;

import android.net.wifi.WifiManager;
import android.util.Log;

import com.belveza.yeeplane.activity.fpvHT.common.FrameBufferPool;
import com.belveza.yeeplane.activity.fpvHT.common.JPEGFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * Receives what the plane sends to this phone's port fpvht.localPort (a system property). Each
 * datagram starts with its kind: 'A' an ack, 'C' a device command (a button pressed on the plane),
 * 'J' a JPEG chunk with a 4-byte packet number and the 4-byte length of its frame. Chunks go
 * through a JPEGFactory that hands whole frames to the JPEG listener; gaps in the packet numbers
 * are reported as packet loss. While paused, everything received is dropped.
 */
public class UdpRecvSocket implements JPEGFactory.JPEGCallback {
    public static final byte KIND_ACK = 'A';
    public static final byte KIND_CMD = 'C';
    public static final byte KIND_JPEG = 'J';
    /**
     * The kind byte plus the 4-byte packet number and the 4-byte frame length; chunk data starts
     * at this offset.
     */
    public static final int JPEG_HEADER = 9;

    private final WifiManager.MulticastLock multicastLock;
    private final JPEGFactory jpegFactory = new JPEGFactory();
    /**
     * Volatile since the setters run on other threads while dispatch reads the listeners; a null
     * listener just skips that kind.
     */
    private volatile AckRecvListener ackRecvListener;
    private volatile CmdRecvListener cmdRecvListener;
    private volatile JpegRecvListener jpegRecvListener;
    private volatile boolean running;
    private volatile boolean paused;
    private DatagramSocket socket;
    private int lastSeq = -1;
    private int lost;
    private int total;

    public UdpRecvSocket(WifiManager.MulticastLock multicastLock) {
        this.multicastLock = multicastLock;
        jpegFactory.setCallback(this);
    }

    public void setAckRecvListener(AckRecvListener listener) {
        ackRecvListener = listener;
    }

    public void setCmdRecvListener(CmdRecvListener listener) {
        cmdRecvListener = listener;
    }

    public void setJpegRecvListener(JpegRecvListener listener) {
        jpegRecvListener = listener;
    }

    public void receive() {
        running = true;
        multicastLock.acquire();
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[64 * 1024];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                // Created unbound so address reuse can be switched on before bind; the port
                // defaults to 8091 when the property is unset.
                try (DatagramSocket s = new DatagramSocket(null)) {
                    s.setReuseAddress(true);
                    s.bind(new InetSocketAddress(Integer.getInteger("fpvht.localPort", 8091)));
                    socket = s;
                    while (running) {
                        // receive() shrinks the packet length to the last datagram's size, so it
                        // is reset each time or later datagrams would be cut short.
                        packet.setLength(buf.length);
                        s.receive(packet);
                        if (!paused && packet.getLength() > 1) {
                            dispatch(buf, packet.getLength());
                        }
                    }
                } catch (IOException e) {
                    // Closing the socket in close() makes the blocked receive throw, which ends
                    // the thread here.
                    Log.d("UdpRecvSocket", "stopped: " + e);
                }
            }
        }, "udp-recv").start();
    }

    private void dispatch(byte[] buf, int len) {
        byte[] data = new byte[len - 1];
        switch (buf[0]) {
            case KIND_ACK:
                System.arraycopy(buf, 1, data, 0, data.length);
                if (ackRecvListener != null) ackRecvListener.onAckReceived(data, data.length);
                break;
            case KIND_CMD:
                System.arraycopy(buf, 1, data, 0, data.length);
                if (cmdRecvListener != null) cmdRecvListener.onCmdReceived(data, data.length);
                break;
            case KIND_JPEG:
                if (len <= JPEG_HEADER) break;
                ByteBuffer header = ByteBuffer.wrap(buf, 1, 8);
                int seq = header.getInt();
                // Example: lastSeq 10 and seq 14 give gap 3, so total grows by 4 and lost by 3; a
                // repeated or smaller number counts as one packet with no loss.
                int gap = (lastSeq < 0 || seq <= lastSeq) ? 0 : seq - lastSeq - 1;
                lastSeq = seq;
                total += gap + 1;
                lost += gap;
                if (gap > 0 && jpegRecvListener != null) {
                    // Reported only when this chunk showed a gap; with 3 lost of 40 the rate is
                    // 0.075.
                    jpegRecvListener.onPacketLoss(lost, total, lost / (float) total);
                }
                jpegFactory.processRawData(buf, JPEG_HEADER, len, header.getInt());
                break;
        }
    }

    @Override
    public void yield(FrameBufferPool.FrameBuffer frame) {
        if (jpegRecvListener != null) {
            jpegRecvListener.onFrameReceived(frame);
        } else {
            frame.free();
        }
    }

    public void pause() {
        // Datagrams still arrive but are dropped before dispatch; lastSeq is kept, so packet
        // numbers skipped while paused show up as loss on the first chunk after resume.
        paused = true;
        jpegFactory.reset();
        if (multicastLock.isHeld()) multicastLock.release();
    }

    public void resume() {
        if (!multicastLock.isHeld()) multicastLock.acquire();
        paused = false;
    }

    public void close() {
        running = false;
        paused = true;
        if (socket != null) socket.close();
        if (multicastLock.isHeld()) multicastLock.release();
    }

    public interface AckRecvListener {
        void onAckReceived(byte[] ackData, int ackDataLength);
    }

    public interface CmdRecvListener {
        void onCmdReceived(byte[] cmd, int cmdLength);
    }

    public interface JpegRecvListener {
        void onFrameReceived(FrameBufferPool.FrameBuffer frame);

        void onPacketLoss(int lostCount, int totalCount, float lossRate);
    }
}
