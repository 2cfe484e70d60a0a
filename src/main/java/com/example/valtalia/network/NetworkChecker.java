package com.example.valtalia.network;

import android.content.Context;
import android.net.wifi.WifiManager;

/** Watches the phone's network for CameraManager: the local Wi-Fi address while started. */
public class NetworkChecker {
    private Context mContext;

    public void Start(Context context) {
        // Keeps the application context, so a screen passed in is not held after it closes.
        mContext = context.getApplicationContext();
    }

    public void End() {
        mContext = null;
    }

    /** The phone's Wi-Fi IPv4 address, dotted; "" when not started. */
    public String GetLocalIP() {
        if (mContext == null) return "";
        int ip = ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
        // getIpAddress keeps the first octet in its lowest byte, and >>> keeps the top octet
        // positive. For example, 0x1433A8C0 gives 192.168.51.20.
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
    }
}
