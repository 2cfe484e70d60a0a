/*
 * Besides result callbacks, the view supplies its window, window manager and two TextureViews,
 * left and right, for the presenter to work on. Most callbacks carry single int or boolean values.
 * callBack_onVideoBuffer passes a frame buffer with its width and height, and callBack_rvsData
 * passes raw bytes with a port.
 */
package com.dormenix.presenter.inter;

import android.view.TextureView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.nio.ByteBuffer;

/** View side of the presenter of the same name: the callbacks the presenter makes. */
public interface RtLivePlayView extends RtBaseView {
    Window getMyWindow();
    WindowManager getMyWindowManager();
    TextureView getTextureViewRight();
    TextureView getTextureViewLeft();
    /**
     * One layout for each of the two texture views, left first and right second.
     */
    void callBack_setSplit(RelativeLayout.LayoutParams leftLayout, RelativeLayout.LayoutParams rightLayout);
    void callBack_getResolution(int value);
    void callBack_getFps(int fps);
    void callBack_getIspVideoParameter(int saturation, int sharpness, int brightness, int contrast);
    void callBack_getVersionInfo(int type);
    void callBack_getProtocolName(String protocolName);
    void callBack_getInterpolationWidthHeight(int interpolation_width, int interpolation_height);
    void callBack_getBatterynum(int batterynum);
    void callBack_getColortemp(int value);
    void callBack_getImagetrans(int width, int height, int kbps);
    void callBack_getIsosensitive(int isosensitive);
    void callBack_getVideoEisInfo(int enable);
    void callBack_getVideoChangeInfo(int previewWidth, int previewHeight, int recordWidth, int recordHeight);
    void callBack_loading();
    /**
     * Ends the state that callBack_loading() began, reporting success or failure.
     */
    void callBack_loadEnd(boolean isLoadSuccess);
    void callBack_resolutionChange(int value);
    void callBack_isSDCardRecord(boolean isRecord);
    void callBack_setRecordState(boolean isSuccess, boolean isRecording);
    void callBack_rtspDisConnect();
    void callBack_setTakePicState(boolean isSuccess);
    void callBack_sdCardStateChange(boolean exitSdCard);
    void callBack_getCacheNum(int cacheNum);
    /**
     * Buffer, width and height arrive together so the receiver can tell the frame's size.
     */
    void callBack_onVideoBuffer(ByteBuffer buffer, int width, int height);
    void callBack_getWifiSignal(int signal);
    void callBack_recordTimeOutListener();
    void callBack_getReceiveTraffic(int receiveTraffic);
    void callBack_rvsData(byte[] data, int port);
    void callBack_tfCardFull(boolean isTfCardFull);
    void callBack_getSaveFrameCount(int saveFrameCount);
}
