package com.bravador;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the flight controller at the far end of the flight-data link (what UAVNative
 * connects to from RtUAVDemoActivity): it listens on one loopback port for TCP and UDP alike and
 * keeps every whole frame it receives (11 bytes: 0xCC, eight values, their XOR, one more byte),
 * dropping frames whose check byte is wrong.
 */
public class UAVListener {
    public static final List<byte[]> tcpFrames = new CopyOnWriteArrayList<>(), udpFrames = new CopyOnWriteArrayList<>();
    static ServerSocket tcp;
    static DatagramSocket udp;

    /** Starts listening on the port (0 = any free one) once; returns the port. */
    public static synchronized int start(int port) throws IOException {
        if (tcp == null) {
            tcp = new ServerSocket(port, 4, InetAddress.getLoopbackAddress());
            udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), tcp.getLocalPort()));
            new Thread(UAVListener::acceptTcp, "uav-tcp").start();
            new Thread(UAVListener::receiveUdp, "uav-udp").start();
        }
        return tcp.getLocalPort();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("flight link on 127.0.0.1:" + start(args.length > 0 ? Integer.parseInt(args[0]) : 9001));
    }

    static void acceptTcp() {
        while (true) {
            try {
                Socket s = tcp.accept();
                new Thread(() -> {
                    try (DataInputStream in = new DataInputStream(s.getInputStream())) {
                        while (true) {
                            byte[] f = new byte[11];
                            in.readFully(f);
                            keep(f, tcpFrames);
                        }
                    } catch (IOException e) {
                        // link closed
                    }
                }, "uav-tcp-client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    static void receiveUdp() {
        byte[] buf = new byte[1500];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                keep(Arrays.copyOf(buf, p.getLength()), udpFrames);
            } catch (IOException e) {
                return;
            }
        }
    }

    static void keep(byte[] f, List<byte[]> to) {
        int x = 0;
        for (int i = 1; i < 9 && f.length == 11; i++) x ^= f[i] & 0xff;
        if (f.length == 11 && (f[0] & 0xff) == 0xCC && (f[9] & 0xff) == x) to.add(f);
    }
}
