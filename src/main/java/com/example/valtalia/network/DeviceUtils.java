/*
 * Static front end that routes one camera's operations to CameraManager, ImageDrawerManager and
 * the native p2ptransdk calls. init must run first: it gives CameraManager a Handler that turns
 * each incoming message code into an app broadcast. Most calls act on the shared static deviceId,
 * and the view, recording and delete calls return early when it is empty. Live view, playback,
 * capture and audio all use slot 0 of ImageDrawerManager. Setting and query calls pack a byte
 * layout into a BufferOut and send it with a numeric command code, passing the caller's
 * ISettingListener along.
 */
package com.example.valtalia.network;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.widget.LinearLayout;

import com.example.valtalia.entity.ISettingListener;
import com.example.valtalia.other.Constants;
import com.example.valtalia.other.NearbyDeviceBean;

import java.util.TimeZone;

import renvirex.sdk.p2ptransdk;

/**
 *  设备相关操作的封装
 */

public class DeviceUtils {
    public static final String TAG = "DeviceUtils";
    /**
     * Shared target of most calls below, so changing it redirects every later command that reads
     * it; startDoorBell, setVideoDPI and replayPlay use the ID passed to them instead.
     */
    public static String deviceId="700C0703B02720207";
    private static final int MSG_SEARCH_NEARBY_DEVICE = 0;
    /**
     * Must run before the other calls so CameraManager has its Handler, the drawer manager and the
     * context. The Handler is built with no Looper argument, so it binds to the calling thread's
     * Looper, and that thread must have one, such as the main thread.
     */
    public static void init(final Context context){
        CameraManager.Init(new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Codes under 1000 carry a MsgClientType, whose client type and ID are broadcast
                // along with the state code itself.
                if(msg.what < 1000){	//客户端状态
                    CameraItem.MsgClientType mct = (CameraItem.MsgClientType)msg.obj;
                    Intent intent = new Intent("com.auvilink.updateState");
                    intent.putExtra("clientState", msg.what);
                    intent.putExtra("clientType", mct.nClientType);
                    intent.putExtra("clientStrId", mct.strID);
                    context.sendBroadcast(intent);
                }else if(msg.what == 1010){
                    // Code 1010 must carry an Integer; any other obj type throws
                    // ClassCastException here.
                    int rateKb = (Integer)msg.obj;
                    Intent intent = new Intent("com.auvilink.flow.rate");
                    intent.putExtra("flowRate",rateKb);
                    context.sendBroadcast(intent);
                }else if(msg.what == 1009){//搜索附近设备返回
                    NearbyDeviceBean deviceBean = (NearbyDeviceBean) msg.obj;
                    // A scan reply with an empty UID is dropped without a broadcast.
                    if(!TextUtils.isEmpty(deviceBean.getDeviceUid())) {
                        Intent intent = new Intent("com.auvilink.nearby.device");
                        intent.putExtra("msgType", msg.what);
                        intent.putExtra("nearbyUid",deviceBean.getDeviceUid());
                        intent.putExtra("nearbyIp",deviceBean.getDeviceIp());
                        context.sendBroadcast(intent);
                    }
                } else{
                    Intent intent = new Intent("com.auvilink.responsemsg");
                    intent.putExtra("msgType", msg.what);
                    // Every remaining code needs an obj whose string form parses as an int; a null
                    // obj becomes "null" and throws NumberFormatException inside handleMessage.
                    intent.putExtra("msgResponse", Integer.parseInt(String.valueOf(msg.obj)));
                    context.sendBroadcast(intent);
                }
                // Client-state codes below 1000 and scan results (1009, one per nearby device)
                // are never purged, so each is delivered; any other code of 1000 or more drops any
                // still-queued copies of that same code, so a burst of one response type is
                // broadcast only once.
                if(msg.what >= 1000 && msg.what != 1009){
                    removeMessages(msg.what);
                }
            }
        },ImageDrawerManager.Instant(),context);
    }
    public static void connectDevice(String user,String password,String deviceType,boolean isTcp,String estr){
        // The static deviceId goes in as the first argument, the camera's id, ahead of the user
        // and password.
        CameraManager.AddCamera(DeviceUtils.deviceId,user,password,deviceType,isTcp,estr);
    }
    /**
     * Starts the camera named by the argument, not the static deviceId.
     */
    public static void startDoorBell(String strUUID){
        CameraManager.startCamera(strUUID);
    }
    public static void deleteAllDevice(){
        // Every ID is collected before any deletion, so the second loop does not depend on how
        // DeleteCamera changes m_lstCamera.
        String[] arr = new String[CameraManager.GetCameraCount()];

        for(int i = 0;i < arr.length;i++){
            arr[i] = CameraManager.m_lstCamera.get(i).GetCameraID();
        }

        for(int i= 0;i < arr.length;i++){
            CameraManager.DeleteCamera(arr[i]);
        }
    }
    public static void deleteSingleDevice(){
        if(TextUtils.isEmpty(deviceId))return;
        CameraManager.DeleteCamera(deviceId);
    }
    public static void startRecord(){
        if(TextUtils.isEmpty(deviceId))return;
        Log.d(TAG,"startRecord");
        CameraManager.startRecord(deviceId, 0, 0, 0);
    }
    public static void stopRecord(){
        if(TextUtils.isEmpty(deviceId))return;
        Log.d(TAG,"stopRecode");
        CameraManager.stopRecord(deviceId);
    }
    public static void startPlay(LinearLayout linearLayout,Context context){
        if(TextUtils.isEmpty(deviceId))return;
        // deviceId is bound to drawer slot 0 before the drawers are built, and drawer 0 becomes
        // the view shown; live streaming starts only after that view is in the layout.
        ImageDrawerManager.Instant().AddCameraID(0,deviceId);
        ImageDrawerManager.Instant().CreateAllDrawer(context);
        OpenGLDrawer openGLDrawer=ImageDrawerManager.Instant().m_ImageDrawer[0];
        openGLDrawer.requestFocus();
        openGLDrawer.Start();
        openGLDrawer.setUuid(deviceId);
        Log.d(TAG,deviceId);
        // Clearing the layout first leaves the drawer as its only child; adding a view that still
        // has another parent would make addView throw IllegalStateException.
        linearLayout.removeAllViews();
        linearLayout.addView(openGLDrawer);
       CameraManager.StartLive(deviceId, 0, 0, 0);
    }
    public static void stopPlay(){
        if(TextUtils.isEmpty(deviceId))return;
        // The drawer is stopped before the stream, and all drawers are deleted last, so the next
        // startPlay builds them again; a null slot skips only the drawer step.
        OpenGLDrawer openGLDrawer = ImageDrawerManager.Instant().m_ImageDrawer[0];
        if(openGLDrawer != null){
            openGLDrawer.Stop();
            openGLDrawer.setUuid(deviceId);
        }
        CameraManager.StopLive(deviceId, 0, 0);
        ImageDrawerManager.Instant().DeleteAllDrawer();
    }
    public static void startReplay(LinearLayout linearLayout,Context context){
        // Same sequence as startPlay, but the stream opened is playback through StartPlayback
        // instead of live.
        if(TextUtils.isEmpty(deviceId))return;
        ImageDrawerManager.Instant().AddCameraID(0,deviceId);
        ImageDrawerManager.Instant().CreateAllDrawer(context);
        OpenGLDrawer openGLDrawer=ImageDrawerManager.Instant().m_ImageDrawer[0];
        openGLDrawer.requestFocus();
        openGLDrawer.Start();
        openGLDrawer.setUuid(deviceId);
        Log.d(TAG,deviceId);
        linearLayout.removeAllViews();
        linearLayout.addView(openGLDrawer);
       CameraManager.StartPlayback(deviceId, 0, 0, 0);
    }
    public static void stopReplay(){
        if(TextUtils.isEmpty(deviceId))return;
        // Mirrors stopPlay, closing the playback stream instead of the live one.
        OpenGLDrawer openGLDrawer = ImageDrawerManager.Instant().m_ImageDrawer[0];
        if(openGLDrawer != null){
            openGLDrawer.Stop();
            openGLDrawer.setUuid(deviceId);
        }
        CameraManager.StopPlayback(deviceId, 0, 0);
        ImageDrawerManager.Instant().DeleteAllDrawer();
    }
    /**
     * Holds whichever player slot 0 had at the last startAudio or stopAudio call; both overwrite
     * it before use.
     */
    public static AudioPlayer audioPlayer;
    public static void startAudio(){
        // With no player in slot 0, for example before any drawers exist, the call does nothing.
        audioPlayer = ImageDrawerManager.Instant().m_audioPlayer[0];
        if(audioPlayer != null){
            Log.d(TAG,"startAudio");
            audioPlayer.Start();
        }
    }
    public static void stopAudio(){
        audioPlayer = ImageDrawerManager.Instant().m_audioPlayer[0];
        if(audioPlayer != null){
            Log.d(TAG,"stopAudio");
            audioPlayer.Stop();
        }
    }
    /**
     * Generic sender for a buffer the caller has already filled; bufferOut.m_nPos is passed as the
     * payload length, not the buffer's capacity.
     */
    public static void setDeviceParam(int cmdId,BufferOut bufferOut,ISettingListener settingListener){
        CameraManager.SendCameraCMD(deviceId, cmdId, 100, bufferOut.m_pBuffer, bufferOut.m_nPos,settingListener);
    }
    public static void saveImg(String fileName,String bitName) {
        final OpenGLDrawer openGLDrawer = ImageDrawerManager.Instant().m_ImageDrawer[0];
        if(openGLDrawer == null){
            return;
        }
        openGLDrawer.setFileName(fileName);
        openGLDrawer.setBitName(bitName);
        // Only arms a capture on drawer 0 with the file and bitmap names; nothing is written in
        // this call, and with no drawer the request is dropped.
        openGLDrawer.setM_bCapture(true);
    }
    public static void set3Dmode(boolean b){
        OpenGLDrawer openGLDrawer = ImageDrawerManager.Instant().m_ImageDrawer[0];
        if(openGLDrawer == null){
            return;
        }
        openGLDrawer.set3Dmode(b);
    }
    public static void setLightOffSet(int k){
        byte r = 98;
        // The offset falls by 14 per step from 98: k of 0 gives 98, 1 gives 84, 3 gives 56, and a
        // negative k raises it, so -1 gives 112.
        int nOffset = r+k*(-14);
        CameraManager.setnOffset(deviceId, nOffset);
    }
    public static String enCrypt(String strPsw){
        // The native call fills a 1024-byte buffer, and BufferIn then reads the result as a string
        // from offset 0 of all 1024 bytes.
        byte[] desKey = new byte[1024];
        p2ptransdk.Encrypt(strPsw, desKey);
        BufferIn in = new BufferIn(desKey.length);
        in.FillBuffer(desKey, desKey.length);
        return in.GetStringFromByteBuffer(0);
    }
    public static void startSaveMp4Video(String fileName, String directory){
        CameraManager.startSaveVideo(deviceId, fileName, directory);
    }
    public static void stopSaveMp4Video(){
        CameraManager.stopSaveVideo(deviceId);
    }
    //搜索附近设备
    public static void searchDevice(){
        // Runs off the calling thread: five scans 500 ms apart, about 2.5 seconds in all, after
        // which the thread ends; an interrupt is only printed and the loop goes on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int searchCount = 0;
                while(searchCount < 5) {
                    p2ptransdk.P2PClientScan(0);
                    Log.d(TAG, "searchCount:" + searchCount);
                    searchCount++;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }
    //设置wifi
    public static void setDeviceWifi(String strSsid,String strPsw,ISettingListener settingListener){
        // Layout: SSID and password each written with width 32, two zero bytes, then ten zero
        // bytes of padding; the length sent is m_nPos after these writes, not the 100-byte
        // capacity.
        BufferOut bufferOut = new BufferOut(100);
        bufferOut.SetStringToByteBuffer(strSsid, 32);
        bufferOut.SetStringToByteBuffer(strPsw, 32);
        bufferOut.SetbyteToByteBuffer((byte)0);
        bufferOut.SetbyteToByteBuffer((byte)0);
        byte[] padding = new byte[10];
        bufferOut.SetByteArrayToByteBuffer(padding);
        CameraManager.SendCameraCMD(deviceId, 2004, 100, bufferOut.m_pBuffer,
                bufferOut.m_nPos,settingListener);
    }
    //设置密码
    public static void setDevicePsw(String strOldPsw,String strNewPsw,ISettingListener settingListener){
        // Both passwords pass through enCrypt first and are then written with width 32 each.
        String encryOldstr = enCrypt(strOldPsw);
        String encryNewstr = enCrypt(strNewPsw);
        BufferOut bufferOut = new BufferOut(100);
        bufferOut.SetStringToByteBuffer(encryOldstr, 32);
        bufferOut.SetStringToByteBuffer(encryNewstr, 32);
        CameraManager.SendCameraCMD(deviceId, 2014, 100, bufferOut.m_pBuffer,
                bufferOut.m_nPos,settingListener);
    }
    //设置清晰度
    public static void setVideoDPI(String strUuid,short dpi,ISettingListener settingListener){

        // Four shorts in order: a leading 0, the requested dpi, 25 as rate and 0 as voice, per the
        // inline notes; the command goes to strUuid rather than deviceId.
        BufferOut bufferOut = new BufferOut(100);
        bufferOut.SetShortToByteBuffer((short)0);
        bufferOut.SetShortToByteBuffer(dpi);
        bufferOut.SetShortToByteBuffer((short)25);//rate
        bufferOut.SetShortToByteBuffer((short)0);//voice
        CameraManager.SendCameraCMD(strUuid, 2008, 100, bufferOut.m_pBuffer,
                bufferOut.m_nPos,settingListener);
    }
    //搜索清晰度
    public static void searchVideoDpi(ISettingListener settingListener){
        // The query calls share this payload of two zero shorts, four bytes in all, and differ
        // only in command code.
        BufferOut bufferOut = new BufferOut(4);
        bufferOut.SetShortToByteBuffer((short)0);
        bufferOut.SetShortToByteBuffer((short)0);
        CameraManager.SendCameraCMD(deviceId, 2006, 100, bufferOut.m_pBuffer,
                bufferOut.m_nPos,settingListener);
    }
    //设置录制
    public static void setRecordMode(int recordMode,ISettingListener settingListener){
        BufferOut bufferOut = new BufferOut(100);
        bufferOut.SetShortToByteBuffer((short)0);
        // The int is cast to one byte, keeping only its low 8 bits, so 300 would send 44; a zero
        // short comes before it and a zero byte after.
        bufferOut.SetbyteToByteBuffer((byte)recordMode);
        bufferOut.SetbyteToByteBuffer((byte)0);
        CameraManager.SendCameraCMD(deviceId, 2026, 100,
                bufferOut.m_pBuffer, bufferOut.m_nPos,settingListener);
    }
    //搜索录制
    public static void searchRecodeMode(ISettingListener settingListener){

        BufferOut bufferOut = new BufferOut(4);
        bufferOut.SetShortToByteBuffer((short)0);
        bufferOut.SetShortToByteBuffer((short)0);
        CameraManager.SendCameraCMD(deviceId, 2024, 100, bufferOut.m_pBuffer,
                bufferOut.m_nPos,settingListener);
    }
    //设置体感灵敏度
    public static void setBodySensity(int sensity,ISettingListener settingListener){
        BufferOut bufferOut = new BufferOut(100);
        bufferOut.SetShortToByteBuffer((short)0);
        // Same short, byte, byte layout as setRecordMode, so the same 8-bit truncation applies.
        bufferOut.SetbyteToByteBuffer((byte)sensity);
        bufferOut.SetbyteToByteBuffer((byte)0);
        CameraManager.SendCameraCMD(deviceId, 2034, 100,
                bufferOut.m_pBuffer, bufferOut.m_nPos,settingListener);
    }
    //搜索体感灵敏度
    public static void searchBodySensity(ISettingListener settingListener){
        BufferOut bufferOut = new BufferOut(4);
        bufferOut.SetShortToByteBuffer((short)0);
        bufferOut.SetShortToByteBuffer((short)0);
        CameraManager.SendCameraCMD(deviceId, 2032, 100,
                bufferOut.m_pBuffer, bufferOut.m_nPos,settingListener);
    }
    //设置移动灵敏度
    public static void setMoveInfo(int moveLevel,ISettingListener settingListener){
        BufferOut bufferOut = new BufferOut(100);
        bufferOut.SetShortToByteBuffer((short)0);
        // Same short, byte, byte layout as setRecordMode.
        bufferOut.SetbyteToByteBuffer((byte)moveLevel);
        bufferOut.SetbyteToByteBuffer((byte)0);
        CameraManager.SendCameraCMD(deviceId, 2030, 100,
                bufferOut.m_pBuffer, bufferOut.m_nPos,settingListener);
    }
    //搜索移动灵敏度
    public static void searchMoveInfo(ISettingListener settingListener){
        BufferOut bufferOut = new BufferOut(4);
        bufferOut.SetShortToByteBuffer((short)0);
        bufferOut.SetShortToByteBuffer((short)0);
        CameraManager.SendCameraCMD(deviceId, 2028, 100,
                bufferOut.m_pBuffer, bufferOut.m_nPos,settingListener);
    }
    //设置格式化sd卡
    public static void setFormatSDcard(ISettingListener settingListener){
        // Formatting uses the same four-byte zero payload as the queries; only the command code
        // sets it apart.
        BufferOut bufferOut = new BufferOut(4);
        bufferOut.SetShortToByteBuffer((short)0);
        bufferOut.SetShortToByteBuffer((short)0);
        CameraManager.SendCameraCMD(deviceId, 2022, 100, bufferOut.m_pBuffer,
                bufferOut.m_nPos,settingListener);
    }
    //设置时间
    public static void setTime(ISettingListener settingListener){
        // Time keeps months from 0, hence the +1 before Time2HL, which fills h_l with two ints for
        // the current moment.
        TimeZone gmtzone = TimeZone.getTimeZone("Etc/GMT+0");
        Time t = new Time(gmtzone.toString());
        t.setToNow();

        int[] h_l = new int[2];
        p2ptransdk.Time2HL(t.year, t.month + 1, t.monthDay, t.hour, t.minute, t.second, 0, h_l);
        BufferOut bufferOut = new BufferOut(100);
        // The halves are written index 1 first, then index 0; searchReplayData writes its times in
        // the same order.
        bufferOut.SetIntToByteBuffer(h_l[1]);
        bufferOut.SetIntToByteBuffer(h_l[0]);

        CameraManager.SendCameraCMD(deviceId, 2020, 100, bufferOut.m_pBuffer,
                bufferOut.m_nPos,settingListener);
    }
    //设置时区
    public static void setTimeZone(ISettingListener settingListener){
        TimeZone tz = TimeZone.getDefault();
        BufferOut bufferOut = new BufferOut(300);
        // The raw offset in milliseconds becomes minutes, so UTC+8's 28800000 gives 480;
        // getRawOffset leaves out daylight saving.
        int nOffset = tz.getRawOffset() / 1000 / 60;

        String strTZName = tz.getID();
        bufferOut.SetIntToByteBuffer(nOffset);
        // The zone ID follows the 4-byte offset with width 256, then ten zero bytes of padding.
        bufferOut.SetStringToByteBuffer(strTZName, 256);
        byte[] padding = new byte[10];
        bufferOut.SetByteArrayToByteBuffer(padding);

        CameraManager.SendCameraCMD(deviceId, 2018, 100,
                bufferOut.m_pBuffer, bufferOut.m_nPos,settingListener);
    }
    //搜索设备信息
    public static void searchDeviceInfo(ISettingListener settingListener){
        BufferOut bufferOut = new BufferOut(4);
        bufferOut.SetShortToByteBuffer((short)0);
        bufferOut.SetShortToByteBuffer((short)0);
        CameraManager.SendCameraCMD(deviceId, 2000, 100,
                bufferOut.m_pBuffer, bufferOut.m_nPos,settingListener);
    }
    //搜索设备wifi
    public static void searchDeviceWifi(ISettingListener settingListener){
        // Same four-byte zero payload as the other queries, written into a 64-byte buffer.
        BufferOut bufferOut = new BufferOut(64);
        bufferOut.SetShortToByteBuffer((short)0);
        bufferOut.SetShortToByteBuffer((short)0);
        CameraManager.SendCameraCMD(deviceId, 2042, 100,
                bufferOut.m_pBuffer, bufferOut.m_nPos,settingListener);
    }
    //搜索时区
    public static void searchTimeZone(ISettingListener settingListener){
        BufferOut bufferOut = new BufferOut(4);
        bufferOut.SetShortToByteBuffer((short)0);
        bufferOut.SetShortToByteBuffer((short)0);
        CameraManager.SendCameraCMD(deviceId, 2016, 100, bufferOut.m_pBuffer,
                bufferOut.m_nPos,settingListener);
    }
    //搜索回看数据
    public static void searchReplayData(int year,int month,int day,ISettingListener settingListener){
        // Each char is copied as one byte, keeping its low 8 bits, into 24 zeroed bytes; deviceId
        // must be at most 24 chars, as a longer one throws ArrayIndexOutOfBoundsException.
        byte[] deviceName = new byte[24];
        for(int i=0;i<deviceId.length();i++){
            deviceName[i] = (byte)deviceId.charAt(i);
        }
        int[] beginTime = new int[2];
        // The window spans the whole given day, 00:00:00.000 to 23:59:59.999; month goes in
        // unchanged, unlike setTime, which adds one to Time's zero-based month.
        p2ptransdk.Time2HL(year, month, day, 0, 0, 0, 0, beginTime);
        int[] endTime = new int[2];
        p2ptransdk.Time2HL(year, month, day, 23, 59, 59, 999, endTime);
        BufferOut bufferOut = new BufferOut(100);
        bufferOut.SetByteArrayToByteBuffer(deviceName);
        int nVideo = 0;
        bufferOut.SetIntToByteBuffer(nVideo);//主码流
        // Each time is written with index 1 before index 0, as in setTime.
        bufferOut.SetIntToByteBuffer(beginTime[1]);
        bufferOut.SetIntToByteBuffer(beginTime[0]);
        bufferOut.SetIntToByteBuffer(endTime[1]);
        bufferOut.SetIntToByteBuffer(endTime[0]);
        CameraManager.SendCameraCMD(deviceId,2002,100,bufferOut.m_pBuffer,bufferOut.m_nPos,settingListener);
    }
    //翻转
    public static void sendRev(byte rev){
        byte[] payload = new byte[1];
        payload[0] = rev;
        // Uses the overload without a listener, with a one-byte payload holding rev.
        CameraManager.SendCameraCMD(deviceId, Constants.SETUCMDPLN_FLIPCAMERA_REQ, 100, payload, 1);
    }
    //回放相关
    public static int replayPlay(String strDeviceID,int[] fileHandler,int nChannel,int nResolution,int nVideo,int nRecordType,int nTimeStampLH,int nTimeStampLL){
        // Plays from the given device ID, while replayPause and replayStop act on the static
        // deviceId.
        return CameraManager.replayPlay(strDeviceID, fileHandler, nChannel, nResolution, nVideo, nRecordType, nTimeStampLH, nTimeStampLL);
    }
    public static int replayPause(){
        return CameraManager.replayPause(deviceId);
    }
    public static int replayStop(){
        return CameraManager.replayStop(deviceId);
    }
    public static void hl2TimeArray(int nTimeStampLH,int nTimeStampLL,int[] timeArray){
        // Fills the caller's array through the native HL2Time; FileTime(int[]) needs at least
        // seven entries in any array it is given.
        p2ptransdk.HL2Time(nTimeStampLH, nTimeStampLL, timeArray);
    }


}
