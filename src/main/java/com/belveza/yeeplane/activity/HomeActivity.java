/*
 * Home screen with start, settings and help buttons and a version label. On create it asks for
 * runtime permissions through EasyPermissions, with a shorter list on API 30 and later. Start
 * plays a ding and, after 500 ms, opens a playback screen chosen from the Wi-Fi IPv4 address.
 * Settings gets an "FH" flag worked out from the SSID and IP. The ring setting is reloaded in each
 * onStart, so a change made elsewhere applies when the user returns.
 */
package com.belveza.yeeplane.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belveza.yeeplane.R;
import com.dormenix.ui.RtLivePlayActivity;
import com.example.yeelens.activity.PlayActivity;
import com.belveza.yeeplane.activity.fpvHT.ControlActivity;
import com.belveza.yeeplane.utils.SaveData;
import com.belveza.yeeplane.utils.SoundPlayUtils;
import com.dormenix.ui.RtBaseActivity;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class HomeActivity extends RtBaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
    private static final String TAG = "zsr";
    private ImageView  farui_btn_start,farui_btn_set,farui_btn_help;
    TextView farui_tv_version;
    boolean isRing;
    private WifiManager wifiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        initView();
        bindEvent();
        // The application context is used so the WifiManager is not tied to this activity's
        // lifetime.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // getVersion returns the package versionName, so a versionName of "1.2" shows as "v1.2".
        farui_tv_version.setText("v"+getVersion());

        // Initialized whatever the ring setting is, because isRing is only read in onStart and may
        // be true by the first click.
        SoundPlayUtils.init(this);

        String permissions[];
        if (Build.VERSION.SDK_INT >=30){
            permissions= new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.MODIFY_AUDIO_SETTINGS
                    ,Manifest.permission.CHANGE_WIFI_MULTICAST_STATE
                    ,Manifest.permission.WAKE_LOCK};
        }else {
            permissions= new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.MODIFY_AUDIO_SETTINGS
                    ,Manifest.permission.READ_EXTERNAL_STORAGE
                    ,Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ,Manifest.permission.CHANGE_WIFI_MULTICAST_STATE
                    ,Manifest.permission.WAKE_LOCK
                    ,Manifest.permission.READ_LOGS
                    ,Manifest.permission.READ_PHONE_STATE
            };
        }

        // When any permission is missing, the whole list is requested with code 0. Results come
        // back through onRequestPermissionsResult to the callbacks below, which only log, so the
        // screen works the same either way.
        if (EasyPermissions.hasPermissions(this,permissions)){
            Log.i(TAG,"已获取权限");
        }else {
            EasyPermissions.requestPermissions(this,"必要的权限",0,permissions);
        }
    }

    private String getVersion(){
        PackageManager packageManager = getApplicationContext().getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The running app's own package is always installed, so this branch is treated as
            // impossible.
            throw new AssertionError();
        }
    }

    public void initView() {
        farui_btn_start = findViewById(R.id.img_home_start);
        farui_btn_set = findViewById(R.id.img_home_set);
        farui_btn_help = findViewById(R.id.img_home_help);
        farui_tv_version = findViewById(R.id.farui_tv_version);
    }


    public void bindEvent() {
        farui_btn_start.setOnClickListener(this);
        farui_btn_set.setOnClickListener(this);
        farui_btn_help.setOnClickListener(this);
    }

    @Override
    public void OnServiceConnected() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        isRing = SaveData.getRing();
    }

    @Override
    public void onClick(View v) {
        Log.d("test","onClick");
        switch (v.getId()){
            case R.id.img_home_start:        //开始按钮
                playVoice();
                Intent intent = new Intent(this, RtLivePlayActivity.class);
                // The IP is checked with contains, not a prefix match. "192.168.1" opens
                // PlayActivity and "192.168.51" opens ControlActivity; anything else, or Wi-Fi
                // off, falls back to RtLivePlayActivity.
                if (wifiManager.isWifiEnabled()) {
                    String ip = intToIp(wifiManager.getConnectionInfo().getIpAddress());
                    Log.d("test","ip = "+ip);
                    if(ip != null && ip.contains("192.168.1")) {
                        intent = new Intent(this, PlayActivity.class);
                        intent.putExtra("FPV",true);
                    }else if(ip != null && ip.contains("192.168.51")) {
                        intent = new Intent(this, ControlActivity.class);
                        intent.putExtra("HT-FPV",true);
                    }
                }

                // The anonymous Runnable can only capture an effectively final variable, and
                // intent may have been reassigned above.
                Intent finalIntent = intent;
                // Starting 500 ms later keeps this screen in front while the ding begins.
                farui_btn_start.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(finalIntent);
                    }
                }, 500);
                break;
            case R.id.img_home_set:    //设置按钮
                Intent intentSet = new Intent(this, SettingActivity.class);
                if(wifiManager.getConnectionInfo().getSSID().contains("FH")) {
                    intentSet.putExtra("FH",true);
                }else {
                    intentSet.putExtra("FH",false);
                    if (wifiManager.isWifiEnabled()) {
                        String ip = intToIp(wifiManager.getConnectionInfo().getIpAddress());
                        Log.d("test","ip = "+ip);
                        if(ip != null && ip.contains("192.168.99")) {
                            intentSet.putExtra("FH",false);
                        }else {
                            intentSet.putExtra("FH",true);
                        }
                    }
                }
                startActivity(intentSet);
                break;
            case R.id.img_home_help:    //帮助按钮
                Intent intentHelp = new Intent(this, HelpActivity.class);
                startActivity(intentHelp);
                break;
        }
    }



    @Override
    protected void onStop() {
        super.onStop();
    }

    public  String intToIp(int i) {
        if(i == 0)
            return getLocalIpAddress();
        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }


    /**
     * Returns the first non-loopback, non-link-local address in interface enumeration order. It
     * may come from any interface and may be IPv6, and it is null when none is found or on
     * SocketException; callers check for null.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private void playVoice(){
        if(isRing) {
            SoundPlayUtils.play(SoundPlayUtils.SOUND_DING);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions maps the result to onPermissionsGranted or onPermissionsDenied below.
        EasyPermissions.onRequestPermissionsResult(requestCode,permissions,grantResults,this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Log.i(TAG, "获取成功的权限" + perms);
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Log.i(TAG, "获取失败的权限" + perms);
    }
}
