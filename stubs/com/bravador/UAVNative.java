package com.bravador;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * Stand-in for the camera library's flight-data link (the JNI class com.bravador.UAVNative): a TCP
 * (type 1) or UDP (type 2) link to ip:port; RVSTSendUAVData sends the values as bytes, the subscribe
 * thread hands what arrives to RTNativeCallBack.CallBack_rvs.
 */
public class UAVNative {
    static Socket tcp;
    static DatagramSocket udp;
    static int subscribed;
    static volatile Thread receiver;

    public static int RVSTConnect(String ip, int port, int type, int reserved) {
        RVSTDisConnect();
        try {
            if (type == 1) {
                tcp = new Socket();
                tcp.connect(new InetSocketAddress(ip, port), 2000);
            } else {
                udp = new DatagramSocket();
                udp.connect(new InetSocketAddress(ip, port));
            }
            return 0;
        } catch (IOException | RuntimeException e) {
            RVSTDisConnect();
            return -1;
        }
    }

    public static int RVSTSubscribe(int on) {
        subscribed = on;
        return 0;
    }

    public static int RVSTSendUAVData(int type, int[] data) {
        byte[] b = new byte[data.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) data[i];
        try {
            if (tcp != null) {
                OutputStream out = tcp.getOutputStream();
                out.write(b);
            } else if (udp != null) {
                udp.send(new DatagramPacket(b, b.length));
            } else {
                return -1;
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static int RVSTCreatSubscribeDataThread() {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[1500];
            while (receiver == Thread.currentThread()) {
                try {
                    int n;
                    int port;
                    if (tcp != null) {
                        n = tcp.getInputStream().read(buf);
                        port = tcp.getPort();
                    } else if (udp != null) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        udp.receive(p);
                        n = p.getLength();
                        port = p.getPort();
                    } else {
                        Thread.sleep(100);
                        continue;
                    }
                    if (n < 0) break;
                    if (RTDeviceCmd.callBack != null) RTDeviceCmd.callBack.CallBack_rvs(Arrays.copyOf(buf, n), n, port);
                } catch (IOException | InterruptedException e) {
                    break;
                }
            }
        }, "rt-uav-recv");
        receiver = t;
        t.start();
        return 0;
    }

    public static int RVSTDestoryRecvSubscribeDataThread() {
        receiver = null;
        return 0;
    }

    public static int RVSTDisConnect() {
        try {
            if (tcp != null) tcp.close();
        } catch (IOException ignored) {
        }
        if (udp != null) udp.close();
        tcp = null;
        udp = null;
        return 0;
    }
}
