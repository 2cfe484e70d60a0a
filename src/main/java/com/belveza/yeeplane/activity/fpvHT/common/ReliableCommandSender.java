/*
 * Gives callers a bounded queue of control commands that a background thread sends one at a time
 * through the UDP send socket, resending each until a matching acknowledgement arrives.
 * commitCommand adds requests, and start launches the worker that polls them in commit order.
 * After each send the worker waits on ackLock for up to 200 ms. onAckReceived runs as the socket's
 * ack listener; it checks each reply against currentRequest, stores it and wakes the worker. The
 * per-request fields currentRequest, ackReceived, ack and len are shared between these two sides.
 * stop clears running and wakes both waits so the worker exits.
 */
package com.belveza.yeeplane.activity.fpvHT.common;

import android.util.Log;

import com.belveza.yeeplane.activity.fpvHT.udp.UdpRecvSocket;
import com.belveza.yeeplane.activity.fpvHT.udp.UdpSendSocket;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * externally it provides reliable sending service.
 * normal requests are sent at most 3 times, must-send requests until they are acknowledged.
 */
public class ReliableCommandSender implements UdpRecvSocket.AckRecvListener {
    /**
     * Number of sends for a normal request; with a 200 ms wait after each one, an unanswered
     * normal request gives up after about 600 ms.
     */
    private static final int MAX_RETRY_CNT = 3;

    private SendingRequest currentRequest;
    private final Queue<SendingRequest> requestQueue;
    /**
     * Limit on waiting requests only; the request being sent has already been polled and does not
     * count.
     */
    private int capacity;
    private final Object ackLock = new Object();
    private boolean running;
    /**
     * Reset to false before the first send of each request and set true only by onAckReceived once
     * a matching reply arrives.
     */
    private Boolean ackReceived;
    private byte[] ack;
    private int len;
    private int retryCnt;
    private UdpSendSocket sendSocket;

    public ReliableCommandSender(int capacity, UdpSendSocket sendSocket) {
        this.capacity = capacity;
        this.requestQueue = new LinkedBlockingQueue<SendingRequest>();
        this.sendSocket = sendSocket;
    }

    /**
     * Returns false without queueing when capacity requests are already waiting, e.g. capacity 5
     * with 5 queued; that request's callback is then never called. The notify wakes the worker if
     * it is waiting on an empty queue.
     */
    public boolean commitCommand(SendingRequest request) {
        synchronized (requestQueue) {
            if (requestQueue.size() < capacity) {
                requestQueue.offer(request);
                requestQueue.notify();
                return true;
            }
            return false;
        }
    }

    public void start() {
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        // Queue and running are checked again under the lock, so a notify from
                        // commitCommand or stop cannot land before wait() starts; the poll below
                        // returns null on a spurious or stop wakeup and the loop goes round again.
                        if (requestQueue.isEmpty()) {
                            synchronized (requestQueue) {
                                if (requestQueue.isEmpty() && running)
                                    requestQueue.wait();
                            }
                        }
                        currentRequest = requestQueue.poll();
                        if (currentRequest == null) continue;
                        // Clears the previous request's reply so it is not reported for this one.
                        retryCnt = 0;
                        ack = null;
                        len = 0;
                        ackReceived = false;
                        // Must-send requests stay in this loop until acknowledged or stopped;
                        // normal requests leave after MAX_RETRY_CNT unanswered sends.
                        while (currentRequest.must || retryCnt < MAX_RETRY_CNT) {
                            Log.e("send cmd", "" + currentRequest.cmd.type);
                            sendSocket.submitCmd(currentRequest.cmd);
                            synchronized (ackLock) {
                                // Ends early when onAckReceived or stop notifies ackLock.
                                ackLock.wait(200);
                            }
                            // On stop the thread ends here without calling the finish callback of
                            // the request in flight.
                            if (!running) {
                                return;
                            }
                            if (ackReceived) {
                                break;
                            } else {
                                retryCnt++;
                            }
                        }
                        // When every send went unanswered, the callback gets false with a null ack
                        // and len 0.
                        if (currentRequest.finishCallback != null) {
                            currentRequest.finishCallback.onFinishSending(ackReceived, ack, len);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Wakes the worker from either of its waits so it sees running false and ends.
     */
    public synchronized void stop() {
        running = false;

        synchronized (requestQueue) {
            requestQueue.notify();
        }

        synchronized (ackLock) {
            ackLock.notify();
        }
    }

    @Override
    public synchronized void onAckReceived(byte[] ack, int len) {
        if (isAckOfCurrentCommand(ack, len)) {
            ackReceived = true;
            this.ack = ack;
            this.len = len;
            synchronized (ackLock) {
                ackLock.notify();
            }
        }
    }

    /**
     * Example with command type 7 and payload {3, ...}: ack {7} matches on type alone, {7,3}
     * matches, and {7,4} does not. A two-byte ack for a non-handshake command with an empty
     * payload never matches. A handshake accepts any second byte.
     */
    private boolean isAckOfCurrentCommand(byte[] ack, int len) {
        if (len > 0 && currentRequest != null && ack[0] == currentRequest.cmd.type) { //check cmd type
            if (len > 1) { //check cmd pay load type
                if (currentRequest.cmd.type != CtrlCommand.CMD_HANDSHAKE) { //ack must echo the first payload byte
                    if (currentRequest.cmd.payload.length > 0 && ack[1] == currentRequest.cmd.payload[0]) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Built only through the two factories below, which differ just in the must flag.
     */
    public static class SendingRequest {
        CtrlCommand cmd;
        boolean must;
        FinishSendingCallback finishCallback;

        private SendingRequest(CtrlCommand cmd, boolean must, FinishSendingCallback finishCallback) {
            this.cmd = cmd;
            this.must = must;
            this.finishCallback = finishCallback;
        }

        public static SendingRequest newMustSendRequest(CtrlCommand cmd, FinishSendingCallback finishCallback) {
            return new SendingRequest(cmd, true, finishCallback);
        }

        public static SendingRequest newNormalSendRequest(CtrlCommand cmd, FinishSendingCallback finishCallback) {
            return new SendingRequest(cmd, false, finishCallback);
        }
    }

    public interface FinishSendingCallback {
        void onFinishSending(boolean ackReceived, byte[] ack, int len);
    }
}
