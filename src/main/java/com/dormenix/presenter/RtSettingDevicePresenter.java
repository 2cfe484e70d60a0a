/*
 * Drives a device's settings screen by sending commands through rtDeviceCmdUtils and handling
 * replies that arrive as EventBus bundles. Each request method opens a progress dialog, arms a
 * timeout and sends one command. onSocketEvent closes both on any received message, parses the
 * JSON reply by its type and reports to the view. Firmware update is a chain: updateFw sends the
 * file size, the sendfwbin_res reply gives a port for the upload, the upload success event
 * schedules the upgrade command, and upgradefw_res reports the result. Setting OSD text works the
 * same way: setOSDString starts it, and the reply either opens a port for streaming font files or
 * asks for the string itself.
 */
package com.dormenix.presenter;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.drasatix.Const;
import com.rt_ufo_together.R;
import com.dormenix.other.SocketUtils;
import com.dormenix.presenter.inter.RtSettingDeviceView;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RtSettingDevicePresenter extends RtBasePresenter<RtSettingDeviceView> {

    RtSettingDeviceView settingDeviceView;

    SocketUtils socketUtils;

    /**
     * Absolute path of the firmware found by the last updateFw that found a file; the
     * sendfwbin_res handler uploads this file to the port given in the reply. A call that finds no
     * file leaves the previous value in place.
     */
    String uploadFilename;

    /**
     * Text from the last setOSDString call, sent with SetFontString when the sendfontfile_res
     * reply carries status 0x11402.
     */
    String osdString;

    /**
     * OSD on/off value from the last setOSDStatus call; the setosdonoff_res handler reports this
     * stored value instead of reading one from the reply.
     */
    int currentOSDStatus = 0;

    public RtSettingDevicePresenter(RtSettingDeviceView view) {
        super(view);
        settingDeviceView = view;
        // Registration lets onSocketEvent receive bundles posted to the default bus; dettach
        // unregisters, and without it the bus keeps delivering events to this presenter.
        EventBus.getDefault().register(this);

        socketUtils = new SocketUtils();
    }

    /**
     * Each request method follows the same order: show the dialog, arm the timeout, then send, so
     * that either a reply or onTimeOut closes the dialog.
     */
    public void getDeviceParams() {
        openProgressDialog();
        setTimeOut();
        rtDeviceCmdUtils.GetDeviceParameter();
    }

    public void setPowerFrequency(int frequency) {
        openProgressDialog();
        setTimeOut();
        rtDeviceCmdUtils.SetPowerFrequency(frequency);
    }

    public void resetDevice() {
        openProgressDialog();
        setTimeOut();
        rtDeviceCmdUtils.NvramResetToDefault();
    }

    public void getOSDStatus() {
        openProgressDialog();
        setTimeOut();
        rtDeviceCmdUtils.GetOSDStatus();
    }

    public void setOSDStatus(int currentOSDStatus) {
        openProgressDialog();
        setTimeOut();
        // Stored before sending so the setosdonoff_res handler can report the requested value.
        this.currentOSDStatus = currentOSDStatus;
        rtDeviceCmdUtils.SetOSDOnOff(currentOSDStatus);

    }

    /**
     * Starts the firmware update chain; only the file size goes out here, and the bytes follow
     * once the device answers with a port.
     */
    public void updateFw() {
        File fwFile = searchFwFile();
        String absolutePath = null;
        if (fwFile == null) {
            Toast.makeText(settingDeviceView.getMyContext(), R.string.fw_not_exist, Toast.LENGTH_SHORT).show();
            return;
        } else {
            settingDeviceView.uploadingCallBack();

            //向模组发送命令
            rtDeviceCmdUtils.SendFWBin((int) fwFile.length());
            absolutePath = fwFile.getAbsolutePath();
        }
        uploadFilename = absolutePath;
    }

    /**
     * Returns the first entry in the firmware folder whose name contains ".bin" or ".ov" anywhere,
     * in the order listFiles gives, which is not sorted; returns null when the folder is missing,
     * cannot be listed or has no match.
     */
    public File searchFwFile() {
        File file = null, result = null;
        file = new File(Const.PHONE_FIRMWARE_PATH);//手机上固件路径

        //directory does not exist
        if (!file.exists()) {
            // A missing folder is created and the search returns null, as a new folder has no
            // files.
            file.mkdirs();
            return null;
        }

        //get all file
        File[] files = file.listFiles();
        // listFiles returns null when the folder cannot be listed; on API 30 and below the toast
        // tells a listing failure with storage permission granted apart from a missing permission,
        // which is then requested with request code 1.
        if (files == null) {
            try {
                if (Build.VERSION.SDK_INT <= 30) {
                    if (ContextCompat.checkSelfPermission(settingDeviceView.getMyContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(settingDeviceView.getMyContext(), R.string.rt_getDataFaile, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(settingDeviceView.getMyContext(), R.string.rt_not_write_permission, Toast.LENGTH_SHORT).show();
                        // The cast needs the view's context to be an Activity; a
                        // ClassCastException from it is caught below and the method still returns
                        // null.
                        ActivityCompat.requestPermissions((Activity) settingDeviceView.getMyContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        } else {
            for (int i = 0; i < files.length; i++) {
                // contains matches anywhere in the name, so for example "a.bin.old" also
                // qualifies.
                if (files[i].getName().contains(".bin") || files[i].getName().contains(".ov")) {
                    result = files[i];
                    return result;
                }
            }
        }
        return result;
    }

    public void setOSDString(String s) {
        osdString = s;
        // The text goes out as its character codes with the size of the font files; the
        // "sendfontfile_res" reply then asks for the fonts or for the string itself.
        int[] remind = new int[s.length()];
        // Each char's UTF-16 code, e.g. "Hi" gives [72, 105].
        for (int i = 0; i < remind.length; i++) remind[i] = s.charAt(i);
        // The size is the two font files' combined length; File.length() returns 0 for a file that
        // does not exist.
        rtDeviceCmdUtils.SendFontFile(remind, (int) (new File(Const.font16_path).length() + new File(Const.font48_path).length()));
    }

    /**
     * Streams both font files to the device at port on a new thread. Each file goes out as one
     * byte of value 9, a 9-byte header whose first byte is the font size 16 or 48, a 4-byte
     * little-endian length and the file bytes. The view hears the outcome from this worker thread,
     * with false on any exception, such as a missing font file.
     */
    private void sendFontFile(final int port) {
        new Thread() {
            public void run() {
                try {
                    InetAddress addr = InetAddress.getByName(Const.sonix_ip);
                    Socket socket = new Socket(addr, port);
                    OutputStream socket_out = socket.getOutputStream();
                    File f = new File(Const.FONT_FOLDER);
                    // The folder is created if absent, but a font file missing from it still makes
                    // the FileInputStream constructor throw, which reports false.
                    if (!f.exists())
                        f.mkdirs();
                    File font16 = new File(Const.font16_path);
                    FileInputStream font16Stream = new FileInputStream(font16);
                    // The buffer is sized by available(), the stream's estimate of readable bytes,
                    // and filled by a single read.
                    byte[] font16Array = new byte[font16Stream.available()];
                    font16Stream.read(font16Array);
                    font16Stream.close();

                    socket_out.write(9);
                    byte[] b = {16, 0, 0, 0, 0, 0, 0, 0, 0};
                    socket_out.write(b);
                    socket_out.write(intToByteArray(font16Array.length));
                    socket_out.write(font16Array);

                    File font48 = new File(Const.font48_path);
                    FileInputStream font48Stream = new FileInputStream(font48);
                    byte[] font48Array = new byte[font48Stream.available()];
                    font48Stream.read(font48Array);
                    font48Stream.close();

                    socket_out.write(9);
                    byte[] c = {48, 0, 0, 0, 0, 0, 0, 0, 0};
                    socket_out.write(c);
                    socket_out.write(intToByteArray(font48Array.length));
                    socket_out.write(font48Array);

                    socket_out.close();
                    socket.close();
                    // Reached only after both fonts are written and the socket is closed.
                    settingDeviceView.setOSDStringCallBack(true);

                } catch (Exception e) {
                    e.printStackTrace();
                    settingDeviceView.setOSDStringCallBack(false);
                }
            }
        }.start();
    }

    private int UnicodeToInt(String unicode) {
        int value = 0;
        StringTokenizer tokenizer = new StringTokenizer(unicode, "\\u");
        String token;
        while (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken();
            value = Integer.parseInt(token, 16);
        }
        return value;
    }

    private String StrToUnicode(String strText)
            throws Exception {
        char c;
        StringBuilder strRet = new StringBuilder();
        for (int i = 0; i < strText.length(); i++) {
            c = strText.charAt(i);
            strRet.append("\\u");
            String strHex = Integer.toHexString(c);
            // strHex does not change inside the loop, so 4 minus its length zeros are added: "41"
            // gets two.
            for (int j = 0; j < 4 - strHex.length(); j++) {
                strRet.append("0");
            }
            strRet.append(strHex);
        }
        return strRet.toString();
    }

    /**
     * Runs on the main thread for every Bundle posted to the bus; bundles without socket_msg_type
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSocketEvent(Bundle bundle) {
        String msgType = bundle.getString("socket_msg_type");
        if (msgType == null) {
            return;
        }
        if (msgType.equals("socket_send_faile")) {
            Toast.makeText(settingDeviceView.getMyContext(), R.string.rt_connect_not_ready, Toast.LENGTH_SHORT).show();
        } else if (msgType.equals("socket_connect_faile")) {
            // connection failures are ignored here
        } else if (msgType.equals("socket_msg_receive")) {

            String msgReceive = bundle.getString("socket_msg_receive");
            // The dialog and timeout are cleared for any received message before its type is read,
            // so even an unrelated or unparsable reply ends the wait.
            closeProgressDialog();
            cancelTimeout();
            try {
                JSONObject object = new JSONObject(msgReceive);
                String type = object.getString("type");

                //获取参数
                if ("getdeviceparameter_res".equals(type)) {
                    int freq = object.getInt("powerfrequency");
                    String iqversion = object.getString("iqversion");
                    String fwversion = object.getString("fwversion");
                    settingDeviceView.getDeviceParamsCallBack(freq, iqversion, fwversion);

                    //设置电源频率
                } else if ("setpowerfrequency_res".equals(type)) {
                    int status = object.getInt("status");
                    // Only status 0x12300 counts as success; a reply without a status key throws
                    // and is caught below, so no callback runs.
                    settingDeviceView.setPowerFrequencyCallBack(status == 0x12300 ? true : false);
                    //上传固件二进制包
                } else if ("sendfwbin_res".equals(type)) {
                    int status = object.getInt("status");
                    int port = object.getInt("port");
                    // The upload starts only on status 0x12500, but the view hears the result
                    // either way; port is read before the check, so a reply without a port throws
                    // and skips the callback.
                    if (status == 0x12500)
                        socketUtils.upLoadFile(uploadFilename, port);
                    settingDeviceView.uploadCallBack(status == 0x12500 ? true : false);
                    //升级固件
                } else if ("upgradefw_res".equals(type)) {
                    int status = object.getInt("status");
                    settingDeviceView.updateCallBack(status == 0x12704 ? true : false);
                    //获取OSD状态信息
                } else if ("getosdstatus_res".equals(type)) {
                    int status = object.getInt("status");
                    int onOff = object.getInt("osd");
                    String osdName = "";
                    // The name is built from a "unicode" array of char codes when present, e.g.
                    // [72, 105] becomes "Hi"; otherwise it comes from "osdname", and it stays
                    // empty when neither key is present.
                    if (object.has("unicode")) {
                        JSONArray array = object.getJSONArray("unicode");

                        for (int i = 0; i < array.length(); i++) {
                            osdName += Character.toString((char) array.getInt(i));
                        }
                    } else if (object.has("osdname")) {
                        osdName = object.getString("osdname");
                    }
                    settingDeviceView.getOSDStatusCallBack(onOff, osdName);
                } else if ("setosdonoff_res".equals(type)) {
                    int status = object.getInt("status");
                    if (status == 0x1132) {
                        Toast.makeText(settingDeviceView.getMyContext(), R.string.rt_setting_command_success, Toast.LENGTH_SHORT).show();
                        // Reports the value stored by setOSDStatus, not one taken from the reply.
                        settingDeviceView.setOSDStatusCallBack(currentOSDStatus);
                    } else {
                        Toast.makeText(settingDeviceView.getMyContext(), R.string.rt_setting_command_fail, Toast.LENGTH_SHORT).show();
                    }
                } else if ("sendfontfile_res".equals(type)) {
                    int status = object.getInt("status");
                    // Status 0x11400 asks for the font files on the given port and 0x11402 asks
                    // for the string itself; any other status does nothing, and the view gets no
                    // callback.
                    if (0x11400 == status) {
                        int port = object.getInt("port");
                        sendFontFile(port);
                    } else if (status == 0x11402) {
                        rtDeviceCmdUtils.SetFontString(osdString);
                    }
                } else if ("setfontstring_res".equals(type)) {
                    // Reports success without reading any field of the reply.
                    settingDeviceView.setOSDStringCallBack(true);
                } else if ("nvramresettodefault_res".equals(type)) {
                    if (0x13000 == object.getInt("status")) {
                        settingDeviceView.resetToDefaultCallBack(true);
                    } else {
                        settingDeviceView.resetToDefaultCallBack(false);
                    }
                } else if ("synctime_res".equals(type)) {
                    Toast.makeText(settingDeviceView.getMyContext(), R.string.rt_synctime, Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (msgType.equals("socket_upload_faile")) {
            settingDeviceView.uploadCallBack(false);
        } else if (msgType.equals("socket_upload_succ")) {
            // After a successful upload the upgrade command is sent 3000 ms later from the Timer's
            // own thread, and the upgradefw_res reply then reports the result.
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    rtDeviceCmdUtils.upgradeFW();
                }
            };
            timer.schedule(task, 3000L);
        }
    }

    //同步时间
    public void SyncTime() {
        // Calendar.MONTH is zero-based, hence the +1 below.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // Pattern "Z" gives an offset such as "+0800", which the two substrings turn into
        // "GMT+08:00"; "-0530" becomes "GMT-05:30".
        String timeZone = new SimpleDateFormat("Z").format(
                calendar.getTime());
        String s = timeZone.substring(0, 3);
        String m = timeZone.substring(3, 5);
        StringBuilder gmtZone = new StringBuilder();
        gmtZone.append("GMT").append(s).append(":").append(m);
        rtDeviceCmdUtils.SyncTime(year, month, day, hour, minute, second, gmtZone.toString());
    }

    @Override
    public void dettach() {
        super.dettach();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onTimeOut() {
        closeProgressDialog();
        Toast.makeText(settingDeviceView.getMyContext(), R.string.rt_overtime, Toast.LENGTH_SHORT).show();

    }

    /**
     * Little-endian, lowest byte first, e.g. 300 (0x12C) gives {0x2C, 0x01, 0, 0}.
     */
    private byte[] intToByteArray(int n) {
        byte[] b = new byte[4];
        b[0] = (byte) (n & 0xff);
        b[1] = (byte) (n >> 8 & 0xff);
        b[2] = (byte) (n >> 16 & 0xff);
        b[3] = (byte) (n >> 24 & 0xff);
        return b;
    }
}
