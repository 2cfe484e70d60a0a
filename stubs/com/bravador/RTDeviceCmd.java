package com.bravador;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the camera library's command link (the JNI class com.bravador.RTDeviceCmd): it
 * connects to the camera (RTCamera) at the given IP, sends each command as a JSON line and hands the
 * camera's replies to RTNativeCallBack.CallBack_deviceCommandMsg, its notify lines to CallBack_Notify,
 * and raises the connect and send notify codes itself.
 */
public class RTDeviceCmd {
    static RTNativeCallBack callBack;
    static volatile Socket socket;
    static volatile String host;

    public static void SetCallBack(RTNativeCallBack cb) {
        callBack = cb;
    }

    public static void setDebug(int debug) {
    }

    static void notify(int code, String data) {
        if (callBack != null) callBack.CallBack_Notify(data, code);
    }

    static int port() {
        return Integer.getInteger("rt.camera.port", 8554);
    }

    /** A link that is up to the same camera stays; connecting again only reports success. */
    public static synchronized int connectSocket(String ip) {
        if (checkConnectState() && ip.equals(host)) {
            notify(RTNativeCallBack.JNI_NOTIFY_SOCKET_CONN_SUCC, "1");
            return 0;
        }
        disConnectSocket();
        Socket s = new Socket();
        try {
            // the camera stands on this machine only: an address elsewhere (the code's fixed
            // 192.168.234.1 before a run points the app here) is a camera that can't be reached
            if (!InetAddress.getByName(ip).isLoopbackAddress()) throw new IOException("no camera at " + ip);
            s.connect(new InetSocketAddress(ip, port()), 2000);
        } catch (IOException e) {
            notify(RTNativeCallBack.JNI_NOTIFY_SOCKET_CONN_FAILE, "0");
            return -1;
        }
        socket = s;
        host = ip;
        new Thread(() -> read(s), "rt-cmd-reader").start();
        notify(RTNativeCallBack.JNI_NOTIFY_SOCKET_CONN_SUCC, "1");
        return 0;
    }

    static void read(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject o = new JSONObject(line);
                if ("notify".equals(o.getString("type"))) notify(o.getInt("code"), o.getString("data"));
                else if (o.has("raw")) { if (callBack != null) callBack.CallBack_deviceCommandMsg(java.util.Base64.getDecoder().decode(o.getString("raw"))); } // a binary message (a file list)
                else if (callBack != null) callBack.CallBack_deviceCommandMsg(line.getBytes("UTF-8"));
            }
        } catch (IOException | JSONException ignored) {
        }
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    public static boolean checkConnectState() {
        Socket s = socket;
        return s != null && !s.isClosed();
    }

    public static int disConnectSocket() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        return 0;
    }

    /** Sends {"type":type, key:value...}; raises the send result. */
    static int send(String type, Object... kv) {
        Socket s = socket;
        try {
            JSONObject o = new JSONObject().put("type", type);
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            OutputStream out = s.getOutputStream();
            synchronized (s) {
                out.write((o + "\n").getBytes("UTF-8"));
            }
        } catch (IOException | JSONException | NullPointerException e) {
            notify(RTNativeCallBack.JNI_NOTIFY_SOCKET_SEND_DATA_FAILE, type);
            return -1;
        }
        notify(RTNativeCallBack.JNI_NOTIFY_SOCKET_SEND_DATA_SUCC, type);
        return 0;
    }

    public static int CutVideoChn() { return send("cutvideochn"); }
    public static int DeleteFile(String filename, int filetype) { return send("deletefile", "filename", filename, "filetype", filetype); }
    public static int DownloadFile(String filename, int startPos, int filetype, int enableAudio) { return send("downloadfile", "filename", filename, "startpos", startPos, "filetype", filetype, "audio", enableAudio); }
    public static int DownloadFileFinish(String filename, int filetype, int enableAudio) { return send("downloadfilefinish", "filename", filename, "filetype", filetype, "audio", enableAudio); }
    public static int GetBatteryStatus() { return send("getbatterystatus"); }
    public static int GetColortemp() { return send("getcolortemp"); }
    public static int GetDeviceParameter() { return send("getdeviceparameter"); }
    public static int getHeartBeatByte() { return send("heartbeat"); }
    public static int GetImagetrans() { return send("getimagetrans"); }
    public static int GetIndexFile(int type, int year, int month, int day) { return send("getindexfile", "filetype", type, "year", year, "month", month, "day", day); }
    public static int GetIsosensitive() { return send("getisosensitive"); }
    public static int GetIspVideoParameter() { return send("getispvideoparameter"); }
    public static int GetOSDStatus() { return send("getosdstatus"); }
    public static int GetRecordCapability() { return send("getrecordcapability"); }
    public static int GetRecordStatus() { return send("getrecordstatus"); }
    public static int GetRTSPURL(String deviceId) { return send("getrtspurl", "device_id", deviceId); }
    public static int GetSDSpace() { return send("getsdspace"); }
    public static int GetTime(int type) { return send("gettime", "time_type", type); }
    public static int GetVersionInfo() { return send("getversioninfo"); }
    public static int GetVideoChangeInfo() { return send("getvideochangeinfo"); }
    public static int GetVideoEisInfo() { return send("getvideoeisinfo"); }
    public static int GetVideoList(int year, int month, int day) { return send("getvideolist", "year", year, "month", month, "day", day); }
    public static int GetVideoStatus() { return send("getvideostatus"); }
    public static int LoadMoreVideoList() { return send("loadmorevideolist"); }
    public static int NvramResetToDefault() { return send("nvramresettodefault"); }
    public static int SendFontFile(int[] remind, int fileSize) { return send("sendfontfile", "remind", java.util.Arrays.toString(remind), "filesize", fileSize); }
    public static int SendFWBin(int fileSize) { return send("sendfwbin", "filesize", fileSize); }
    public static int SetChannel(int channel) { return send("setchannel", "channel", channel); }
    public static int SetColortemp(int value) { return send("setcolortemp", "colortemp", value); }
    public static int SetFLIP(int flip) { return send("setflip", "flip", flip); }
    public static int SetFontString(String show) { return send("setfontstring", "string", show); }
    public static int SetGSensor(int sensitivity) { return send("setgsensor", "gsensor", sensitivity); }
    public static int SetImageEffect(int effect) { return send("setimageeffect", "effect", effect); }
    public static int SetImagetrans(int width, int height, int kbps) { return send("setimagetrans", "imagetranswidth", width, "imagetransheight", height, "imagetranskbps", kbps); }
    public static int SetIsosensitive(int value) { return send("setisosensitive", "isosensitive", value); }
    public static int SetIspVideoParameter(int saturation, int sharpness, int brightness, int contrast) { return send("setispvideoparameter", "saturation", saturation, "sharpness", sharpness, "brightness", brightness, "contrast", contrast); }
    public static int SetLoopRecordStatus(int enable) { return send("setlooprecordstatus", "loop", enable); }
    public static int SetMIRROR(int mirror) { return send("setmirror", "mirror", mirror); }
    public static int setMirrorAndFlip(int type) { return send("setmirrorandflip", "type_value", type); }
    public static int SetOSDOnOff(int osd) { return send("setosdonoff", "osd", osd); }
    public static int SetPowerFrequency(int frequency) { return send("setpowerfrequency", "powerfrequency", frequency); }
    public static int SetPWD(String pwd) { return send("setpwd", "pwd", pwd); }
    public static int SetRecordAudioStatus(int status) { return send("setrecordaudiostatus", "status", status); }
    public static int SetRecordLength(int length) { return send("setrecordlength", "length", length); }
    public static int SetRecordParameters(long bitrate, int fps, int resolution) { return send("setrecordparameters", "bitrate", bitrate, "fps", fps, "resolution", resolution); }
    public static int SetRecordStatus(int status) { return send("setrecordstatus", "status", status); }
    public static int SetSDFormat() { return send("setsdformat"); }
    public static int SetVideoChangeInfo(int para1, int para2, int para3, int para4) { return send("setvideochangeinfo", "para1", para1, "para2", para2, "para3", para3, "para4", para4); }
    public static int SetVideoEisInfo(int flag) { return send("setvideoeisinfo", "video_eis", flag); }
    public static int SetVideoParameters(int bitrate, int fps, int resolution, int gop, int pFrameNum, int qpRange, int qpMax, int upperPFrame, int upperPFrameDup1, int preQpMax, int preQpMin, int resume, int suspend) {
        return send("setvideoparameters", "bitrate", bitrate, "fps", fps, "resolution", resolution, "gop", gop, "pre_ext_pframe_num", pFrameNum, "pre_ext_qp_range", qpRange, "pre_ext_qp_max", qpMax, "pre_ext_upper_pframe", upperPFrame, "pre_ext_upper_pframe_dup1", upperPFrameDup1, "pre_qp_max", preQpMax, "pre_qp_min", preQpMin, "resume", resume, "suspend", suspend);
    }
    public static int SetVideoParameters(long bitrate, int fps, int resolution) { return send("setvideoparameters", "bitrate", bitrate, "fps", fps, "resolution", resolution); }
    public static int SetWDR(int mode) { return send("setwdr", "wdr", mode); }
    public static int setWifi(int region, String ssid, String pwd) { return send("setwifi", "region", region, "ssid", ssid, "pwd", pwd); }
    public static int SetWiFiParameters(int region, String ssid, String pwd, String camera) { return send("setwifiparameters", "wifichannel", region, "ssid", ssid, "pwd", pwd, "camera", camera); }
    public static int StreamCheck(double avgTime, double fps, String deviceId) { return send("streamcheck", "avg_time", avgTime, "fps", fps, "device_id", deviceId); }
    public static int StreamVideo(String filename, int startPos, int enableAudio) { return send("streamvideo", "filename", filename, "startpos", startPos, "audio", enableAudio); }
    public static int StreamVideoFinish(String filename, String deviceId) { return send("streamvideofinish", "filename", filename, "device_id", deviceId); }
    public static int StreamVideoWithMaks(String filename, int startPos, int enableAudio, String deviceId) { return send("streamvideo", "filename", filename, "startpos", startPos, "audio", enableAudio, "device_id", deviceId); }
    public static int SyncTime(int year, int month, int day, int hour, int min, int second, String timeZone) { return send("synctime", "year", year, "month", month, "day", day, "hour", hour, "min", min, "sec", second, "timezone", timeZone); }
    public static int TakePicture(int count) { return send("takepicture", "count", count); }
    public static int upgradeFW() { return send("upgradefw"); }
}
