/*
 * Builds the settings screen of a remote-controlled device app and writes each toggle to one of
 * two stores. The store is picked by the phone's Wi-Fi IPv4 address: if the address text contains
 * "192.168.51", GlobalSettings is used, otherwise SaveData. onCreate loads switch states in
 * InitView before bindOnClick attaches this activity as the single click and check listener. Once
 * the base activity reports a service connection, the presenter is given the device command
 * utilities and asked for SD card space, which comes back through getSDSpaceCallBack. onDestroy
 * detaches the presenter and undoes doBund.
 */
package com.belveza.yeeplane.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.belveza.yeeplane.R;
import com.belveza.yeeplane.activity.fpvHT.common.GlobalSettings;
import com.belveza.yeeplane.utils.ControlUtil;
import com.belveza.yeeplane.utils.SaveData;
import com.dormenix.presenter.RtSettingMemoryPresenter;
import com.dormenix.presenter.inter.RtSettingMemoryView;
import com.dormenix.ui.RtBaseActivity;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * One instance handles every row click and switch change, dispatching on the view id.
 */
public class SettingActivity extends RtBaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RtSettingMemoryView {

    private ImageView back;
    private LinearLayout llRing;
    private LinearLayout llReset;
    private Switch swcRing;
    private LinearLayout llSave;
    private LinearLayout llView;
    private Switch swcSave;
    private LinearLayout llRight;
    private Switch swcRight;
    private Switch swcView;
    private CheckBox cbSet;
    private SeekBar sbSpeed;
    private SeekBar sbAng;
    private LinearLayout tfFormat;

    private TextView tv_appVersion;
    private TextView tv_tfInfo;

    /**
     * Created in onCreate, given rtDeviceCmdUtils only in OnServiceConnected, and detached in
     * onDestroy.
     */
    RtSettingMemoryPresenter presenter;

    boolean isHaveSDCard = false;

    private WifiManager wifiManager;

    /**
     * Stays false unless the launching intent carries FH; it then blocks both the SD space query
     * and formatting.
     */
    Boolean isFh=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activtiy_set);
        presenter = new RtSettingMemoryPresenter(this);
        // Obtained from the application context rather than the activity.
        wifiManager=(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        InitView();
        bindOnClick();
        doBund();
        /*FH为true时不允许格式化*/
        try {
            // getBooleanExtra returns the default false when the extra is absent.
            isFh = getIntent().getBooleanExtra("FH",false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void InitView() {
        // Computed once here for the initial states only; the handlers recompute it, so a network
        // change while the screen is open can make a toggle write to the other store than the one
        // it was loaded from.
        String phoneIp = intToIp(wifiManager.getConnectionInfo().getIpAddress());
        Log.d("test", "ip = "+phoneIp);
        back = (ImageView) findViewById(R.id.back);
        llReset = (LinearLayout) findViewById(R.id.ll_reset);
        llRing = (LinearLayout) findViewById(R.id.ll_ring);
        llRight = (LinearLayout) findViewById(R.id.ll_right_hand);
        llSave = (LinearLayout) findViewById(R.id.ll_save);
        llView = (LinearLayout) findViewById(R.id.ll_720p);
        tfFormat = (LinearLayout) findViewById(R.id.tf_format);
        llheight = (LinearLayout) findViewById(R.id.ll_height);
        swcSave = (Switch) findViewById(R.id.swc_save);
        // Initial switch states must be set before bindOnClick attaches listeners, otherwise
        // setChecked would write the loaded value straight back to storage.
        if(phoneIp!=null && phoneIp.contains("192.168.51"))
            swcSave.setChecked(GlobalSettings.isAutoSave());
        else
            swcSave.setChecked(SaveData.getAutoSave());
        swcRight = (Switch) findViewById(R.id.swc_right_hand);
        if(phoneIp!=null && phoneIp.contains("192.168.51"))
            swcRight.setChecked(GlobalSettings.isRightHandMode());
        else
            swcRight.setChecked(SaveData.getRightHand());

        // The 720p and height switches always use SaveData, whatever the IP.
        swcView = (Switch) findViewById(R.id.swc_720p);
        swcView.setChecked(SaveData.getView720p());
        swcRing = (Switch) findViewById(R.id.swc_ring);
        if(phoneIp!=null&&phoneIp.contains("192.168.51"))
            swcRing.setChecked(GlobalSettings.isRingtoneOn());
        else
            swcRing.setChecked(SaveData.getRing());

        swcHeight = (Switch) findViewById(R.id.swc_height);
        swcHeight.setChecked(SaveData.getSupportHeight());

        tv_appVersion = (TextView) findViewById(R.id.tv_appVersion);
        // Shows the versionName prefixed with "V".
        tv_appVersion.setText("V"+getVersion());
        tv_tfInfo  = (TextView) findViewById(R.id.tv_tfInfo);
    }

    private String getVersion() {
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo = null;
        try {
            // Flag 0 asks for no extra package details, and the app's own package name is expected
            // to resolve.
            packInfo = packageManager.getPackageInfo(getPackageName(),0);
            return packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError();
        }
    }
    public void bindOnClick() {
        back.setOnClickListener(this);
        llReset.setOnClickListener(this);
        llRing.setOnClickListener(this);
        llSave.setOnClickListener(this);
        llView.setOnClickListener(this);
        llRight.setOnClickListener(this);
        llRight.setOnClickListener(this);
        tfFormat.setOnClickListener(this);
        llheight.setOnClickListener(this);
        swcRing.setOnCheckedChangeListener(this);
        swcSave.setOnCheckedChangeListener(this);
        swcRight.setOnCheckedChangeListener(this);
        swcView.setOnCheckedChangeListener(this);
        swcHeight.setOnCheckedChangeListener(this);
    }

    @Override
    public void OnServiceConnected() {
        // The presenter needs the command utilities before getSDSpace can talk to the device.
        presenter.setRtDeviceCmdUtils(rtDeviceCmdUtils);
        //设备连接后才执行获取sd卡操作
        if(isFh==false){
            presenter.getSDSpace();
        }else{
            tfFormat.postDelayed(new Runnable() {
                @Override
                public void run() {

                }
            },1000);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.ll_reset:
                String phoneIp1 = intToIp(wifiManager.getConnectionInfo().getIpAddress());
                Log.d("test", "ip = "+phoneIp1);
                // Uses the same address-prefix rule as InitView to choose which store to reset.
                if(phoneIp1!=null && phoneIp1.contains("192.168.51")) {
                    GlobalSettings.resetFlightArguments();
                    Toast.makeText(this, getString(R.string.reset_success), Toast.LENGTH_SHORT).show();
                }else{
                    // Each trim value is set to half the span MAX minus MIN, rounded; for example,
                    // MIN 0 and MAX 31 give 15.5, which rounds to 16.
                    SaveData.setCsbhLR(Math.round((ControlUtil.FINE_TUNING_LEFT_RIGHT.MAX
                            - ControlUtil.FINE_TUNING_LEFT_RIGHT.MIN) / 2f));
                    SaveData.setCsbhUD(Math.round((ControlUtil.FINE_TUNING_BEFORE_AFTER.MAX
                            - ControlUtil.FINE_TUNING_BEFORE_AFTER.MIN) / 2f));
                    SaveData.setCsbhSP(Math.round((ControlUtil.FINE_TUNING_LEFT_RIGHT_TURN.MAX
                            - ControlUtil.FINE_TUNING_LEFT_RIGHT_TURN.MIN) / 2f));
                    // Only this branch resets speed, to 30; the other branch leaves all resetting
                    // to GlobalSettings.resetFlightArguments.
                    SaveData.setSpeed(30);
                    Toast.makeText(this, R.string.reset_to_default_succcess, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ll_ring:
                // performClick toggles the switch, which fires onCheckedChanged, so a tap on the
                // row is stored the same way as a tap on the switch.
                swcRing.performClick();
                break;
            case R.id.ll_save:
                swcSave.performClick();
                break;
            case R.id.ll_right_hand:
                swcRight.performClick();
                break;
            case R.id.ll_720p:
                swcView.performClick();
                break;
            case R.id.tf_format:
                if(isFh==false){
                    presenter.formatSD();
                }else{
                    Toast.makeText(this,R.string.format_fail,Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.ll_height:
                swcHeight.performClick();
                break;

            default:
                break;
        }
    }

    public String intToIp(int i) {

        // Zero means Wi-Fi reports no address, so the interface scan supplies one, which may be
        // null.
        if(i != 0)
            return ( i & 0xFF)+ "." +
                    ((i >> 8 ) & 0xFF) + "." +
                    ((i >> 16 ) & 0xFF) + "." +
                    ( i >> 24 & 0xFF) ;
        else
            return getLocalIpAddress();
    }

    public static String getLocalIpAddress(){
        try {
            Enumeration<NetworkInterface> nilist = NetworkInterface
                    .getNetworkInterfaces();
            while (nilist.hasMoreElements()) {
                NetworkInterface ni = nilist.nextElement();
                Enumeration<InetAddress> ialist = ni.getInetAddresses();
                while (ialist.hasMoreElements()) {
                    InetAddress address = ialist.nextElement();
                    // The first address that is neither loopback nor link-local is returned in
                    // enumeration order, and it may be an IPv6 address.
                    if (!address.isLoopbackAddress()
                            && !address.isLinkLocalAddress()) {
                        return address.getHostAddress().toString();
                    }
                }
            }
        }catch (SocketException ex){
            ex.printStackTrace();
        }
        // Reached when no interface has a qualifying address or enumeration throws; callers check
        // for null before calling contains.
        return null;
    }

    /**
     * Declared here but assigned in InitView like the other views, before bindOnClick uses them.
     */
    private Switch swcHeight;
    private LinearLayout llheight;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each case persists only the switch that changed; the store for save, right-hand and ring
        // is chosen again from the current IP on every change.
        switch (buttonView.getId()) {
            case R.id.swc_save:
                String phoneIp = intToIp(wifiManager.getConnectionInfo().getIpAddress());
                Log.d("test", "ip = "+phoneIp);
                if(phoneIp!=null && phoneIp.contains("192.168.51"))
                    GlobalSettings.changeAutoSavePreference(isChecked);
                else
                    SaveData.setAutoSave(isChecked);
                break;
            case R.id.swc_right_hand:
                String phoneIp2 = intToIp(wifiManager.getConnectionInfo().getIpAddress());
                Log.d("test", "ip = "+phoneIp2);
                if(phoneIp2!=null &&phoneIp2.contains("192.168.51"))
                    GlobalSettings.changeRightHandModePreference(isChecked);
                else
                    SaveData.setRightHand(isChecked);
                break;

            case R.id.swc_height:
                // Height support has no GlobalSettings counterpart and always goes to SaveData.
                SaveData.setSupportHeight(isChecked);
                break;

            case R.id.swc_720p:
                SaveData.setView720p(isChecked);
                break;

            case R.id.swc_ring:
                String phoneIp3 = intToIp(wifiManager.getConnectionInfo().getIpAddress());
                Log.d("test", "ip = "+phoneIp3);
                if(phoneIp3!=null && phoneIp3.contains("192.168.51"))
                    GlobalSettings.changeRingtonePreference(isChecked);
                else
                    SaveData.setRing(isChecked);
                break;
            default:
                break;
        }
    }

    @Override
    public void getSDSpaceCallBack(int resultSD, double freeSpace, double totalSpace) {
        Log.d("test", "space = "+freeSpace+"   totalSpace = " + totalSpace);
        // Assumed present, and cleared only for result code 3; a type error still leaves it true.
        isHaveSDCard = true;
        if (resultSD == 3) {//无sd卡
            isHaveSDCard = false;
        } else if (resultSD == 16) {//sd卡类型错误
            Toast.makeText(this, R.string.sd_card_type_error, Toast.LENGTH_SHORT).show();
        } else {//sd卡准备就绪
            // freeSpace is treated as a percentage, so values above 100 are clamped to 100.
            freeSpace = freeSpace>100?100:freeSpace;
            // Free gigabytes are percent divided by 100 times the total; for example, 40 and 32.0
            // display "12.80 GB/32.00 GB".
            tv_tfInfo.setText(String.format("%.2f", (float) freeSpace / 100 * totalSpace) + " GB/" + String.format("%.2f", totalSpace) + " GB");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching keeps late presenter callbacks from reaching this finished view, and unBund
        // pairs with the doBund call in onCreate.
        presenter.dettach();
        unBund();
    }

    @Override
    public Context getMyContext() {
        return this;
    }
}
