/*
 * Runs a background thread that polls a p2ptransdk reader handle for frames. For a frame with
 * message type 3, it turns the payload into a NearbyDeviceBean and posts it to the handler with
 * what set to 1009. Start takes the handle and launches the thread; Stop ends the loop and waits
 * for the thread to finish.
 */
package com.example.valtalia.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.example.valtalia.other.NearbyDeviceBean;

import renvirex.sdk.p2ptransdk;

public class CameraManagerReader implements Runnable {
    /**
     * Receives each frame's payload; the same buffer is reused for every frame.
     */
    BufferIn m_bufferIn = new BufferIn(100000);

    private long m_hReader = 0;
    private boolean m_isRunning = false;	//运行标志
    private boolean m_isEnd = true;			//是否结束
    private Thread m_thread = null;

    private Context mContext = null;
    /**
     * Static, so constructing another reader replaces the handler that every instance posts to.
     */
    static Handler m_msgHandler = null;

    CameraManagerReader(Handler msgHandler, Context context)
    {
        mContext = context;
        m_msgHandler = msgHandler;
    }

    int Start(long hReader)
    {
        m_hReader = hReader;
        m_isRunning = true;
        m_isEnd = false;
        // 启动线程
        m_thread = new Thread(this);
        m_thread.start();
        return 0;
    }

    int Stop()
    {
        // 通知线程退出
        m_isEnd = true;
        try
        {
            m_thread.join();
            // Once join returns, run has already cleared m_isRunning, so this wait ends at once;
            // an interrupt skips both steps, and Stop still returns 0.
            while(m_isRunning)
            {
                Thread.sleep(1);
            }
        }
        catch(InterruptedException ex)
        {
        }
        return 0;
    }

    public int HandleCameraList()
    {
        //获取消息
        long hFrame = p2ptransdk.P2PReaderGetFrame(m_hReader);
        if(hFrame == 0)
        {// 没有消息
            return 0;
        }


        int iMsg = p2ptransdk.P2PFrameGetMsg(hFrame); // 获取消息类型
        if(iMsg == 3)
        {// 搜索到设备
            int iLength = p2ptransdk.P2PFrameGetLength(hFrame);
            p2ptransdk.P2PFrameGetData(hFrame, m_bufferIn.m_pBuffer, iLength);//获取数据及长度
            m_bufferIn.Reset();
            // Fixed-width fields are read from the start of the buffer after Reset: a 64-byte UID,
            // then a 32-byte IP.
            String deviceUid = m_bufferIn.GetStringFromByteBuffer(64);
            String deviceIp = m_bufferIn.GetStringFromByteBuffer(32);
            Message msgUI = new Message();
            msgUI.what = 1009;
            NearbyDeviceBean nearbyDeviceBean = new NearbyDeviceBean();
            nearbyDeviceBean.setDeviceIp(deviceIp);
            nearbyDeviceBean.setDeviceUid(deviceUid);
            msgUI.obj = nearbyDeviceBean;
            m_msgHandler.sendMessage(msgUI);
        }
        // Freed for every fetched frame, including frames whose type is not 3.
        p2ptransdk.P2PReaderFreeFrame(hFrame);
        return 1;
    }

    @Override
    public void run() {
        while(!m_isEnd){
            try {
                int iRet = HandleCameraList();
                // Sleeps 10 ms only when no frame was waiting; after handling a frame it polls
                // again at once, so queued frames are drained without delay.
                if(iRet <= 0){
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
            }
        }
        m_isRunning = false;
    }

}
