/*
 * Drives a timed loop that keeps sending control packets to the camera device through
 * CameraManager, using an Android Handler. start() sends a state command with 1, raises the flag
 * and posts itself. Each run() sends the listener's current buffer under the param request code,
 * then reposts after durationTime. stop() sends state 0 and cancels.
 */
package com.example.valtalia.control;

import android.os.Handler;

import com.example.valtalia.network.BufferOut;
import com.example.valtalia.network.CameraManager;
import com.example.valtalia.network.DeviceUtils;

/**
 * 控制传感器
 */
public class ControlRun implements Runnable{
    public  static final int SETUCMDPLN_FLYCTRLMENU_REQ = 20022;
    public  static final int SETUCMDPLN_FLYCTRLMENU_RSP = 20023;

    public  static final int UCMDPLN_FLYCTRLPARAM_REQ = 20080;
    public  static final int UCMDPLN_FLYCTRLPARAM_RSP = 20081;

    private  onControlBeanLinster linster;
    private boolean isSendControl = false;
    /**
     * Delay in milliseconds handed to postDelayed between sends; the default gives one send about
     * every 5 ms.
     */
    private int durationTime=5;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds this object, so run()
     * executes on that thread.
     */
    private Handler mHandler = new Handler();

    public ControlRun(onControlBeanLinster linster) {
        this.linster = linster;
    }


    public void setDurationTime(int durationTime) {
        this.durationTime = durationTime;
    }

    public void start(){
        sendState(1);
        // The flag must be true before the post, or the first run() would send nothing and end the
        // loop.
        isSendControl =true;
        mHandler.post(this);
    }

    public void stop(){
        sendState(0);
        // Clearing the flag and dropping the posted callback end the loop, so a start() that
        // follows begins the only chain.
        isSendControl =false;
        mHandler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if(isSendControl) {
            sendControl();
            // Reposting only inside the flag check means clearing the flag ends the chain at the
            // next tick.
            mHandler.postDelayed(this, durationTime);
        }
    }

    private  void sendControl(){
        // The bean is fetched again on every tick, so newer values reach the device. Only the
        // first m_nPos bytes of the buffer are sent.
        BufferOut sendByte = linster.getBean().getSendByte();
        CameraManager.SendCameraCMD(DeviceUtils.deviceId, UCMDPLN_FLYCTRLPARAM_REQ, 100, sendByte.m_pBuffer, sendByte.m_nPos);
    }
    private void  sendState(int state){
        // Four bytes hold one int state: 1 from start(), 0 from stop().
        BufferOut outStr = new BufferOut(4);
        outStr.SetIntToByteBuffer(state);
        CameraManager.SendCameraCMD(DeviceUtils.deviceId, SETUCMDPLN_FLYCTRLMENU_REQ , 100, outStr.m_pBuffer, outStr.m_nPos);

    }



    /**
     * 开始了控制
     * @return
     */
    public boolean isSendControl(){
        return isSendControl;
    }

}
