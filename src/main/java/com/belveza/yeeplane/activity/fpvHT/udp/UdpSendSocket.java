package com.belveza.yeeplane.activity.fpvHT.udp;

import android.content.Context;
import android.util.Log;

import com.belveza.yeeplane.activity.fpvHT.common.CtrlCommand;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sends commands to the plane, one datagram per command (type byte, then payload), from its own
 * thread so callers never do network work. The plane's address and command port are the settings
 * fpvht.host and fpvht.port (system properties).
 */
public class UdpSendSocket {
    /**
     * Unbounded, so offer never blocks or fails; commands go out in submission order.
     */
    private final LinkedBlockingQueue<CtrlCommand> queue = new LinkedBlockingQueue<>();
    private DatagramSocket socket;
    private Thread thread;

    public UdpSendSocket(Context context) {
    }

    public void start() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try (DatagramSocket s = new DatagramSocket()) {
                    socket = s;
                    // The host and port are read once when the thread starts; later property
                    // changes need a new start.
                    InetAddress plane = InetAddress.getByName(System.getProperty("fpvht.host", "127.0.0.1"));
                    int port = Integer.getInteger("fpvht.port", 8090);
                    // take blocks while the queue is empty; the interrupt from close ends it with
                    // InterruptedException.
                    while (!Thread.interrupted()) {
                        byte[] bytes = queue.take().getBytes();
                        s.send(new DatagramPacket(bytes, bytes.length, plane, port));
                    }
                } catch (IOException | InterruptedException e) {
                    Log.d("UdpSendSocket", "stopped: " + e);
                }
            }
        }, "udp-send");
        thread.start();
    }

    public void submitCmd(CtrlCommand cmd) {
        queue.offer(cmd);
    }

    public void close() {
        if (thread != null) {
            // The interrupt wakes a waiting take; closing the socket stops a pending send.
            thread.interrupt();
        }
        if (socket != null) {
            socket.close();
        }
    }
}
