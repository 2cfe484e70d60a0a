/*
 * Reads and writes the device's Wi-Fi settings: getWifiParams and setWifiParams send commands
 * through the shared device command helper, and the replies arrive as EventBus Bundles handled on
 * the main thread. A getdeviceparameter reply hands the channel, SSID and password to the view,
 * and a setwifiparameters reply is reported to the view as a success flag. No progress dialog or
 * timeout is armed here, so onTimeOut has nothing to do. Registration happens in the constructor
 * and ends in dettach.
 */
package com.dormenix.presenter;

import android.os.Bundle;
import android.widget.Toast;

import com.rt_ufo_together.R;
import com.dormenix.presenter.inter.RtSettingWifiView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class RtSettingWifiPresenter extends RtBasePresenter<RtSettingWifiView>
{
    RtSettingWifiView settingWifiView;
    public RtSettingWifiPresenter(RtSettingWifiView rtView)
    {
        super(rtView);
        this.settingWifiView = rtView;
        EventBus.getDefault().register(this);
    }

    public void getWifiParams()
    {
        rtDeviceCmdUtils.GetDeviceParameter();
    }

    /**
     * The helper takes ssid before password, the reverse of this method's own parameter order.
     */
    public void setWifiParams(int wifiChannel,String password,String ssid,String encrypted)
    {
        rtDeviceCmdUtils.SetWiFiParameters(wifiChannel,ssid,password,encrypted);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSocketEvent(Bundle bundle)//EventBus回调处理消息
    {
        String event_name = bundle.getString("socket_msg_type");
        if (event_name == null)
        {
            return;
        }
        // A failed send only shows a toast; the view gets no callback, so it must not wait for
        // one.
        if (event_name.equals("socket_send_faile"))
        {
            Toast.makeText(settingWifiView.getMyContext(), R.string.rt_connect_not_ready, Toast.LENGTH_SHORT).show();
        }
        else if (event_name.equals("socket_connect_faile"))
        {
        }
        else if (event_name.equals("socket_msg_receive"))
        {
            String data = bundle.getString("socket_msg_receive");

            // Malformed JSON or a missing key is logged and dropped, with no callback to the view.
            try
            {
                JSONObject jsonObject = new JSONObject(data);
                String type = jsonObject.getString("type");

                if ("getdeviceparameter_res".equals(type))
                {
                    int wifichannel = jsonObject.getInt("wifichannel");
                    String ssid = jsonObject.getString("ssid");
                    String wifipwd = jsonObject.getString("pwd");

                    settingWifiView.getWifiParamsCallBack(wifichannel,ssid,wifipwd);
                }
                else if ("setwifiparameters_res".equals(type))
                {
                    int status = jsonObject.getInt("status");

                    // Success only when status equals this single code; every other value is
                    // reported as failure.
                    settingWifiView.setWifiParamsCallBack(status == 75776);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void dettach()
    {
        super.dettach();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Left empty because no request in this presenter arms a timeout.
     */
    @Override
    public void onTimeOut()
    {

    }
}
