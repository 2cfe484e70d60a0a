package com.dormenix.utils;

/**
 * Gate of the control commands to the camera: the live screen closes it while the picture is
 * loading and opens it once video shows.
 */
public class CMDSendUtil {
    /**
     * Volatile so a change made on one thread is seen at once by every other thread.
     */
    public static volatile boolean connected;

    public static void connect() {
        connected = true;
    }

    public static void disconnect() {
        connected = false;
    }
}
