/*
 * Static Wi-Fi helpers that report signal strength and connection state and can reconnect to a
 * stored SSID. autoConnectDroneWifi acts only when the static flag is on, an SSID has been set,
 * Wi-Fi is not connected, the SSID appears in the latest scan results, and a saved network's SSID
 * contains it. It then asks WifiManager to enable that saved network.
 */
package com.dormenix.other;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

public class WifiUtils {

    public static int getWifiSignal(final WifiManager wifiManager) {
        WifiInfo wifiInfo;

        wifiInfo = wifiManager.getConnectionInfo();
        // The RSSI of the current connection, in dBm.
        return wifiInfo.getRssi();
    }

    public static boolean isWiFiActive(ConnectivityManager connectivityManager) {
        NetworkInfo networkInfo[];
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getAllNetworkInfo();
            if (networkInfo != null) {
                for (int i = 0; i < networkInfo.length; i++) {
                    // Returns on the first connected network whose type name is "WIFI". A null
                    // manager or a null array gives false.
                    if (networkInfo[i].getTypeName().equals("WIFI") && networkInfo[i].isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isWifiConnect(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();

    }

    /**
     * Public static state, shared by every caller and read on each autoConnectDroneWifi call.
     */
    public static boolean isAutoConnectDroneWifi = true;
    public static String autoConnectDroneSSID = "";

    /*临时关闭自动连接wifi*/
    public static void disableAutoConnectDroneWifi() {
        isAutoConnectDroneWifi = false;
    }

    public static void enableAutoConnectDroneWifi() {
        isAutoConnectDroneWifi = true;
    }

    /**
     * Strips a surrounding pair of quotes when the first character is a quote, so "\"Cam\""
     * becomes Cam. The last character is dropped whatever it is, and an empty string throws at
     * charAt(0).
     */
    public static void setAutoConnectDroneSSID(String ssid) {
        if (ssid.charAt(0) == '"') {
            autoConnectDroneSSID = ssid.substring(1, ssid.length() - 1);
        } else {
            autoConnectDroneSSID = ssid;
        }
    }


    public static void autoConnectDroneWifi(WifiManager wifiManager, Context context) {

        boolean isConnect = isWifiConnect(context);

        if (!isAutoConnectDroneWifi)
            return;
        if (autoConnectDroneSSID.length() <= 0)
            return;
        if (isConnect) {
            return;
        }
        List<ScanResult> scanResults = wifiManager.getScanResults();
        List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
        boolean findScanResults = false;
        for (int i = 0; i < scanResults.size(); i++) {
            // Scan results hold the bare SSID, so an exact match against the unquoted stored name
            // is used.
            if (scanResults.get(i).SSID.equals(autoConnectDroneSSID)) {
                findScanResults = true;
                break;
            }
        }
        Log.d("test", "find drone ssid:" + autoConnectDroneSSID + " findScanResults:" + (findScanResults ? 1 : 0));
        if (!findScanResults) {
            return;
        }
        // Connection is checked again, since it may have come up while scan results were being
        // read.
        isConnect = isWifiConnect(context);

        // auto connect wifi
        if (findScanResults && !isConnect) {

            if (wifiConfigurations == null) {
                return;
            }
            for (int i = 0; i < wifiConfigurations.size(); i++) {
                // Saved network SSIDs are usually stored in quotes, hence contains rather than
                // equals. A longer name that contains the SSID also matches, and the first match
                // wins.
                if (wifiConfigurations.get(i).SSID.contains(autoConnectDroneSSID)) {
                    // Passing true as the second argument disables the other saved networks so the
                    // device moves to this one.
                    wifiManager.enableNetwork(wifiConfigurations.get(i).networkId, true);
                    Log.d("test", "try connecting " + autoConnectDroneSSID);
                    break;
                }
            }
        }

    }
}
