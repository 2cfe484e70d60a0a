/*
 * Drives an image settings screen. getVideoState asks the device for its video status, and the
 * reply handler turns the reported capability and the current resolution, frame rate and bitrate
 * into a list of modes plus the selected index, alongside the WDR, mirror and flip values. The
 * setter methods send one command each, and onSocketEvent maps each reply's status to a boolean
 * for the view. setVideoModel reads its values from the same parser object that produced the list.
 */
package com.dormenix.presenter;

import android.os.Bundle;
import android.widget.Toast;

import com.rt_ufo_together.R;
import com.dormenix.other.PreviewModeParseUtils;
import com.dormenix.presenter.inter.RtSettingImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class RtSettingImagePresenter extends RtBasePresenter<RtSettingImageView> {
    RtSettingImageView settingImageView;

    PreviewModeParseUtils previewModeParseUtils;

    public RtSettingImagePresenter(RtSettingImageView view) {
        super(view);
        settingImageView = view;
        // Registered here and unregistered in dettach, which must run to stop event delivery to
        // this presenter.
        EventBus.getDefault().register(this);

        previewModeParseUtils = new PreviewModeParseUtils();
    }

    /**
     * Only this request shows the dialog and arms the timeout; the setters below send without
     * them.
     */
    public void getVideoState() {
        openProgressDialog();
        setTimeOut();
        rtDeviceCmdUtils.GetVideoStatus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSocketEvent(Bundle bundle) {
        String msgType = bundle.getString("socket_msg_type");
        if (msgType == null) {
            return;
        }
        if (msgType.equals("socket_send_faile")) {
            Toast.makeText(settingImageView.getMyContext(), R.string.rt_connect_not_ready, Toast.LENGTH_SHORT).show();
        } else if (msgType.equals("socket_connect_faile")) {
            // connection failures are ignored here
        } else if (msgType.equals("socket_msg_receive")) {

            String msgReceive = bundle.getString("socket_msg_receive");
            // Cleared for any received message, before its type is known.
            closeProgressDialog();
            cancelTimeout();
            try {
                JSONObject object = new JSONObject(msgReceive);
                String type = object.getString("type");

                //获取参数
                if ("getvideostatus_res".equals(type)) {
                    int wdr = object.getInt("wdr");
                    int mirror = object.getInt("mirror");
                    int flip = object.getInt("flip");
                    int capability = object.getInt("capability");
                    int resolution = object.getInt("resolution");
                    int fps = object.getInt("fps");
                    int bitrate = object.getInt("bitrate");
                    // A failure while building the mode list is caught here so the WDR, mirror and
                    // flip values still reach the view.
                    try {
                        previewModeParseUtils.parseCapability(capability, 0);
                        // Index of the entry matching the device's current resolution, fps and
                        // bitrate, passed along as the preselected item.
                        int index = previewModeParseUtils.getShowArrayPosition(resolution, fps, bitrate);
                        settingImageView.getVideoModelCallBack(previewModeParseUtils.getShowArray(), index);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    settingImageView.getVideoStatusCallBack(wdr, mirror, flip);

                    //设置WDR
                } else if ("setwdr_res".equals(type)) {
                    int status = object.getInt("status"); //0x10200
                    settingImageView.setWDRCallback(status == 0x10200 ? true : false);

                    //设置翻转
                } else if ("setflip_res".equals(type)) {
                    int status = object.getInt("status"); //0x11600
                    settingImageView.setFlipCallback(status == 0x11600 ? true : false);

                    //设置镜像
                } else if ("setmirror_res".equals(type)) {
                    int status = object.getInt("status"); //0x11500
                    settingImageView.setMirrorCallback(status == 0x11500 ? true : false);

                } else if ("setvideoparameters_res".equals(type)) {
                    int status = object.getInt("status");
                    // Only status 0x11800 counts as success.
                    settingImageView.setVideoParamsCallBack(status == 0x11800 ? true : false);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void dettach() {
        super.dettach();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onTimeOut() {
        closeProgressDialog();
        Toast.makeText(settingImageView.getMyContext(), R.string.rt_overtime, Toast.LENGTH_SHORT).show();

    }

    /**
     * position indexes the list passed to getVideoModelCallBack; the bitrate, fps and resolution
     * are looked up in the same parser and sent in one command.
     */
    public void setVideoModel(int position) {
        int bit = previewModeParseUtils.getBitrate(position);
        int fps = previewModeParseUtils.getFPS(position);
        int resolution = previewModeParseUtils.getResolution(position);
        rtDeviceCmdUtils.SetVideoParameters(bit, fps, resolution);
    }

    /**
     * These setters send the selected value without a dialog or timeout; their replies still clear
     * both in onSocketEvent.
     */
    public void setWdrState(int position) {
        rtDeviceCmdUtils.SetWDR(position);
    }

    public void setMirrorState(int position) {
        rtDeviceCmdUtils.SetMIRROR(position);
    }

    public void setFlipState(int position) {
        rtDeviceCmdUtils.SetFLIP(position);
    }


}
