/*
 * Keeps a process-wide list of camera objects keyed by camera ID, and starts and stops the
 * p2ptransdk services they share. Init stores the UI handler, the stream callback and the context
 * in static fields. It then creates one reader handle, starts the LAN search and the network
 * checker, and hands the handle to a CameraManagerReader thread; DeInit shuts these down again.
 * Nearly every per-camera method looks the ID up through FindCamera and forwards the call to the
 * matching CameraItem. Init must run before AddCamera, StartLive or StartPlayback, because those
 * read the fields it sets.
 */
package com.example.valtalia.network;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.example.valtalia.entity.ISettingListener;

import java.util.ArrayList;
import java.util.List;

import renvirex.sdk.p2ptransdk;

public class CameraManager {
    
    static CameraManagerReader m_cameraManagerReader;
    static long m_hReader;
    static NetworkChecker m_networkChecker = new NetworkChecker();
    static Handler m_msgHandler = null;//消息
    static IStreamNotify m_notify = null;//数据包回调
    private static Context mContext;
    /**
     * Shared by every static method here. Positions returned by FindCamera index into this list,
     * so they are only valid until the next AddCamera or DeleteCamera.
     */
    public static List<CameraItem> m_lstCamera = new ArrayList<CameraItem>();//摄像机相关（维护一组摄像机）
    
    public static int Init(Handler msgHandler, IStreamNotify notify, Context context) {
        mContext = context;
        m_msgHandler = msgHandler;
        m_notify = notify;
        
        // The handle is created first because both the search start and the reader thread below
        // take it.
        m_hReader = p2ptransdk.P2PCreateReader();       //创建Reader
        p2ptransdk.InitFrameDecoderLib();
        
        p2ptransdk.InitP2P("");                           //初始化P2P,Key,目前设置为空
        p2ptransdk.P2PStartSearchClient(m_hReader, 9000); //搜索所有局域网内的摄像机
        m_networkChecker.Start(context);               //启动网络监视器
        
        //启动摄像机搜索线程
        m_cameraManagerReader = new CameraManagerReader(msgHandler, context);//摄像机管理线程
        // The thread polls m_hReader for frames and posts the results to msgHandler.
        m_cameraManagerReader.Start(m_hReader);
        return 0;
    }
    
    public static int DeInit() {
        // Stop joins the polling thread before P2PDeleteObject releases m_hReader below, so the
        // thread has finished polling before the handle goes away.
        m_cameraManagerReader.Stop();
        m_networkChecker.End();
        
        p2ptransdk.P2PStopSearchClient();
        p2ptransdk.DeInitP2P();
        
        p2ptransdk.DeInitFrameDecoderLib();
        
        p2ptransdk.P2PDeleteObject(m_hReader);
        return 0;
    }
    
    public static int GetCameraCount() {
        return m_lstCamera.size();
    }
    
    /**
     * There is no bounds check: pos must be in 0..GetCameraCount()-1, or List.get throws
     * IndexOutOfBoundsException.
     */
    public static CameraItem GetCamera(int pos) {
        return m_lstCamera.get(pos);
    }
    
    /**
     * Returns -1 for a null or empty ID, as for an ID not in the list.
     */
    static int FindCamera(String cameraID) {
        int iPos = -1;
        if (TextUtils.isEmpty(cameraID)) {
            return iPos;
        }
        int iCount = m_lstCamera.size();
        for (int i = 0; i < iCount; i++) {
            // equals is called on the search ID, which is non-empty here, so list entries whose
            // own ID is null simply fail to match.
            if (cameraID.equals(m_lstCamera.get(i).GetCameraID())) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Returns null for a null ID, as for an ID not in the list.
     */
    public  static CameraItem getCamera(String cameraID) {
        int iCount = m_lstCamera.size();
        for (int i = 0; i < iCount; i++) {
            
            CameraItem cameraItem = m_lstCamera.get(i);
            // Here equals is called on each entry's ID rather than on the search ID, so every
            // entry reached in the scan needs a non-null ID.
            if (cameraItem.GetCameraID().equals(cameraID)) {
                return cameraItem;
            }
        }
        return null;
    }
    
    public  static  CameraItem getCameraItem(String cameraID){
        int iCount = m_lstCamera.size();
        for (int i = 0; i < iCount; i++) {
            
            CameraItem cameraItem = m_lstCamera.get(i);
            // Same scan as getCamera, but entries whose ID is null are skipped instead of being
            // compared.
            if (cameraItem.GetCameraID()!=null){
                if (cameraItem.GetCameraID().equals(cameraID)){
                    return cameraItem;
                }
                
            }
        }
        return  null;
        
    }
    
    /**
     * Return convention shared by the forwarding methods below: 1 when the ID is empty or not
     * registered, 0 once the call has been forwarded, and the item's own result is dropped.
     */
    public static int Reconnect(String cameraID) {
        int iPos = FindCamera(cameraID);
        if (iPos == -1) {
            return 1;
        }
        m_lstCamera.get(iPos).Reconnect();
        return 0;
    }
    
    public static  int setnOffset(String cameraID, int nOffset){
        int iPos = FindCamera(cameraID);
        if (iPos==-1){
            return 1;
        }
        m_lstCamera.get(iPos).setnOffset(nOffset);
        return 0;
    }

    static int SetNATAddr(String cameraID, String localNATAddr, String remoteNATAddr) {
        int iPos = FindCamera(cameraID);
        if (iPos == -1) {
            return 1;
        }
        m_lstCamera.get(iPos).SetNATAddr(localNATAddr, remoteNATAddr);
        return 0;
    }
    
    /**
     * An unknown ID gives an empty string rather than null; GetRemoteNATAddr follows the same
     * rule.
     */
    static String GetLocalNATAddr(String cameraID) {
        int iPos = FindCamera(cameraID);
        if (iPos == -1) {
            return "";
        }
        return m_lstCamera.get(iPos).GetLocalNATAddr();
    }
    
    static String GetRemoteNATAddr(String cameraID) {
        int iPos = FindCamera(cameraID);
        if (iPos == -1) {
            return "";
        }
        return m_lstCamera.get(iPos).GetRemoteNATAddr();
    }
    
    public static int startCamera(String cameraID) {
        int iPos = FindCamera(cameraID);
        if (iPos == -1) {
            return 1;
        }
        m_lstCamera.get(iPos).start();
        return 0;
    }
    
    public static int stopCamera(String cameraID) {
        int iPos = FindCamera(cameraID);
        if (iPos == -1) {
            return 1;
        }
        m_lstCamera.get(iPos).stop();
        return 0;
    }
    
    /**
     * Duplicate and empty IDs are refused with 1, so each ID appears at most once in the list. The
     * camera is started before it is added to the list.
     */
    public static int AddCamera(String cameraID, String user, String password, String deviceType, boolean useModifyPwd, String newPwd) {
        int iPos = FindCamera(cameraID);
        if (iPos != -1 || TextUtils.isEmpty(cameraID)) {
            return 1;
        }
        //添加到列表中
        CameraItem cameraItem = new CameraItem(mContext);//创建摄像机
        // mContext and m_msgHandler come from Init; if Init has not run yet, both are still null
        // when they are passed here.
        cameraItem.Create(cameraID, user, password, m_msgHandler, deviceType, useModifyPwd, newPwd);//设置相关参数
        cameraItem.start();
        m_lstCamera.add(cameraItem);//添加摄像机
        return 0;
    }
    
    public static int DeleteCamera(String cameraID) {
        int iPos = FindCamera(cameraID);
        if (iPos == -1) {
            return 1;
        }
        CameraItem cameraItem = m_lstCamera.get(iPos);
        // The camera is stopped first only if getIsStop reports it as running; Delete and removal
        // from the list always follow, in that order.
        if (cameraItem.getIsStop() == false) {
            cameraItem.stop();
        }
        cameraItem.Delete();
        // Removal by index shifts every later entry down by one, so positions obtained from
        // earlier FindCamera calls no longer match.
        m_lstCamera.remove(iPos);
        return 0;
    }
    
    /**
     * 实况相关
     */
    public static int StartLive(String cameraID, int iType, int iChannel, int iSubtype) {
        int iPos = FindCamera(cameraID);
        if (iPos == -1) {
            return 1;
        }
        // The m_notify callback stored by Init is handed to the item as its stream callback;
        // StartPlayback does the same.
        m_lstCamera.get(iPos).StartLive(iType, iChannel, iSubtype, m_notify);
        return 0;
    }
    
    public static int StopLive(String cameraID, int iType, int iChannel) {
        int iPos = FindCamera(cameraID);
        if (iPos == -1) {
            return 1;
        }
        m_lstCamera.get(iPos).StopLive(iType, iChannel);
        return 0;
    }
    
    public static int startRecord(String cameraID, int iType, int iChannel, int iPath) {
        int iPos = FindCamera(cameraID);
        if (iPos == -1) {
            return 1;
        }
        m_lstCamera.get(iPos).StartRecord(iType, iChannel, iPath);
        return 0;
    }
    
    public static int stopRecord(String cameraID) {
        int iPos = FindCamera(cameraID);
        if (iPos == -1) {
            return 1;
        }
        m_lstCamera.get(iPos).stopRecord();
        return 0;
    }
    
    
    public static int startSaveVideo(String cameraID, String path, String param) {
        int iPos = FindCamera(cameraID);
        if (iPos == -1) {
            return 1;
        }
        m_lstCamera.get(iPos).startSaveVideo(path, param);
        return 0;
    }
    
    public static int stopSaveVideo(String cameraID) {
        int iPos = FindCamera(cameraID);
        if (iPos == -1) {
            return 1;
        }
        m_lstCamera.get(iPos).closeSaveVideo();
        return 0;
    }
    
    
    public static int Play(String cameraID, int[] iPath, int iChannel, int iSubType) {
        int iPos = FindCamera(cameraID);
        if (iPos == -1) {
            return 1;
        }
        m_lstCamera.get(iPos).Play(iPath, iChannel, iSubType);
        return 0;
    }
    
    public static int Stop(String cameraID) {
        int iPos = FindCamera(cameraID);
        if (iPos == -1) {
            return 1;
        }
        m_lstCamera.get(iPos).Stop();
        return 0;
    }
    
    public static int Pause(String cameraID) {
        int iPos = FindCamera(cameraID);
        if (iPos == -1) {
            return 1;
        }
        m_lstCamera.get(iPos).Pause();
        return 0;
    }
    
    public static int replayPlay(String cameraID, int[] iPath, int nYear, int nMonth, int nDay, int nHour, int nMin, int nSec) {
        // A zero year, month or day is refused with -1 before the camera lookup, so a bad date is
        // reported ahead of an unknown ID, which would give 1.
        if (nYear == 0 || nMonth == 0 || nDay == 0) {
            return -1;
        }
        int iPos = FindCamera(cameraID);
        if (iPos == -1) {
            return 1;
        }
        int[] time = new int[2];
        // Time2HL writes the converted date and time into the two-element array, and playReplay
        // receives element 1 first, then element 0.
        p2ptransdk.Time2HL(nYear, nMonth, nDay, nHour, nMin, nSec, 0, time);
        m_lstCamera.get(iPos).playReplay(iPath, time[1], time[0]);
        return 0;
    }
    
    public static int replayStop(String cameraID) {
        int iPos = FindCamera(cameraID);
        if (iPos == -1) {
            return 1;
        }
        m_lstCamera.get(iPos).stopReplay();
        return 0;
    }
    
    public static int replayPause(String cameraID) {
        int iPos = FindCamera(cameraID);
        if (iPos == -1) {
            return 1;
        }
        m_lstCamera.get(iPos).pauseReplay();
        return 0;
    }
    
    public static int StartPlayback(String cameraID, int iType, int iChannel, int iSubType) {
        int iPos = FindCamera(cameraID);
        if (iPos == -1) {
            return 1;
        }
        m_lstCamera.get(iPos).StartPlayback(iType, iChannel, iSubType, m_notify);
        return 0;
    }
    
    public static int StopPlayback(String cameraID, int iType, int iChannel) {
        int iPos = FindCamera(cameraID);
        if (iPos == -1) {
            return 1;
        }
        m_lstCamera.get(iPos).StopPlayback(iType, iChannel);
        return 0;
    }
    
    public static int SendCameraCMD(String cameraID, int nChannelNum, int nCmdID, byte[] pData, int nDataLen, ISettingListener listener) {
        int iPos = FindCamera(cameraID);
        if (iPos == -1 || iPos >= m_lstCamera.size()) {
            return 1;
        }
        CameraItem cameraItem = m_lstCamera.get(iPos);
        // The listener is set on the item before SendCMD runs, and unlike the forwarding methods
        // above, this returns the item's own result instead of 0.
        cameraItem.setSettingListener(listener);
        return cameraItem.SendCMD(nChannelNum, nCmdID, pData, nDataLen);
    }
    
    
    public static int SendCameraCMD(String cameraID, int nChannelNum, int nCmdID, byte[] pData, int nDataLen) {
        Log.d("send--->>>", "CMD=" + nChannelNum);
        int iPos = FindCamera(cameraID);
        if (iPos == -1 || iPos >= m_lstCamera.size()) {
            return 1;
        }
        return m_lstCamera.get(iPos).SendCMD(nChannelNum, nCmdID, pData, nDataLen);
    }
    
    static String GetLocalIP() {
        return m_networkChecker.GetLocalIP();
    }
    
    public static int Scan() {
        // Returns 0 whatever P2PClientScan does.
        p2ptransdk.P2PClientScan(0);
        return 0;
    }
    
    
}
