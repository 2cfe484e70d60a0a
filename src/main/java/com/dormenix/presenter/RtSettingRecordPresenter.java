/*
 * Drives the record settings screen: each request method sends one command through the shared
 * device command helper, and the device's reply comes back later as an EventBus Bundle handled on
 * the main thread. The status query and the three state setters first open a progress dialog and
 * arm a timeout. A received message or a send failure closes both, and onTimeOut closes the dialog
 * and shows an overtime toast. A getrecordstatus reply fills the parser's capability table, and
 * setRecordModel maps an index back to bitrate, fps and resolution through that same parser
 * instance. The constructor registers with EventBus, and dettach unregisters, ending delivery.
 */
package com.dormenix.presenter;

import android.os.Bundle;
import android.widget.Toast;

import com.rt_ufo_together.R;
import com.dormenix.other.PreviewModeParseUtils;
import com.dormenix.presenter.inter.RtSettingRecordView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class RtSettingRecordPresenter extends RtBasePresenter<RtSettingRecordView>
{
    /**
     * Kept as the concrete view type so the record callbacks and getMyContext can be called
     * directly.
     */
    RtSettingRecordView settingRecordView;
    /**
     * One parser per presenter, holding the capability table from the latest getrecordstatus
     * reply.
     */
    PreviewModeParseUtils previewModeParseUtils;

    public RtSettingRecordPresenter(RtSettingRecordView rtView)
    {
        super(rtView);
        this.settingRecordView = rtView;
        // From here until dettach, every Bundle posted to the default bus reaches onSocketEvent,
        // including messages meant for other screens.
        EventBus.getDefault().register(this);
        previewModeParseUtils = new PreviewModeParseUtils();
    }

    /**
     * The single getrecordstatus_res reply drives both the capability callback and the state
     * callback.
     */
    public void getRecordCapability()
    {
        openProgressDialog();
        setTimeOut();
        rtDeviceCmdUtils.GetRecordStatus();
    }

    /**
     * Runs on the main thread, so toasts and view callbacks can touch the UI directly; a Bundle
     * without a socket_msg_type key is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSocketEvent(Bundle bundle)
    {
        String event_name = bundle.getString("socket_msg_type");
        if (event_name == null)
        {
            return;
        }
        // A failed send will never get a reply, so the dialog and timeout are cleared here rather
        // than left to expire.
        if (event_name.equals("socket_send_faile"))
        {
            closeProgressDialog();
            cancelTimeout();
            Toast.makeText(settingRecordView.getMyContext(), R.string.rt_connect_not_ready, Toast.LENGTH_SHORT).show();
        }
        else if (event_name.equals("socket_connect_faile"))
        {
        }
        else if (event_name.equals("socket_msg_receive"))
        {
            String data = bundle.getString("socket_msg_receive");
            // Any received message closes the dialog and cancels the timeout before its type is
            // checked, even a message whose type matches none of the branches below.
            closeProgressDialog();
            cancelTimeout();

            // Malformed JSON or a missing key throws JSONException, which is only logged; no
            // callback fires, so the view keeps its previous state.
            try
            {
                JSONObject jsonObject = new JSONObject(data);
                String type = jsonObject.getString("type");

                if ("getrecordstatus_res".equals(type))
                {
                    int capability = jsonObject.getInt("capability");
                    int recsec = jsonObject.getInt("length");
                    double recstatus = jsonObject.getDouble("recstatus");
                    int loop = jsonObject.getInt("loop");
                    int resolution = jsonObject.getInt("resolution");
                    int fps = jsonObject.getInt("fps");
                    int bitrate = jsonObject.getInt("bitrate");

                    // parseCapability must run first so that getShowArrayPosition and getShowArray
                    // both read the table built from this reply's capability value.
                    previewModeParseUtils.parseCapability(capability, 1);
                    int position = previewModeParseUtils.getShowArrayPosition(resolution, fps, bitrate);
                    settingRecordView.getRecordCapabilityCallBack(previewModeParseUtils.getShowArray(), position);
                    settingRecordView.getRecordStateCallBack(recstatus, loop,recsec);
                }
                else if ("setrecordstatus_res".equals(type))
                {
                    int status = jsonObject.getInt("status");
                    // Each set reply counts as success only when status equals the one code tested
                    // for that command; any other value reaches the view as false.
                    settingRecordView.setRecordStateCallBack(67072 == status);
                }
                else if ("setlooprecordstatus_res".equals(type))
                {
                    int status = jsonObject.getInt("status");
                    settingRecordView.setLoopRecordStateCallBack(74240 == status);
                }
                else if ("setrecordlength_res".equals(type))
                {
                    int status = jsonObject.getInt("status");
                    settingRecordView.setLoopRecordLengthCallBack(72960 == status);
                }
                else if ("setrecordparameters_res".equals(type))
                {
                    int status = jsonObject.getInt("status");
                    settingRecordView.setRecordModelCallBack(73216 == status);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the dialog with a timeout, so a reply, a send failure or the timeout closes it.
     */
    public void setRecordState(int result)
    {
        openProgressDialog();
        setTimeOut();
        rtDeviceCmdUtils.SetRecordStatus(result);
    }

    public void setLoopRecordState(int on)
    {
        openProgressDialog();
        setTimeOut();
        rtDeviceCmdUtils.SetLoopRecordStatus(on);
    }

    public void setLoopRecordLength(int length)
    {
        openProgressDialog();
        setTimeOut();
        rtDeviceCmdUtils.SetRecordLength(length);
    }

    /**
     * All three parameters for the chosen index are read from the parser before being sent
     * together in one command.
     */
    public void setRecordModel(int index)
    {
        int bitrate = previewModeParseUtils.getBitrate(index);
        int fps = previewModeParseUtils.getFPS(index);
        int resolution = previewModeParseUtils.getResolution(index);

        rtDeviceCmdUtils.SetRecordParameters(bitrate,fps,resolution);
    }

    /**
     * Unregistering stops socket events from reaching a view that has been detached.
     */
    @Override
    public void dettach()
    {
        super.dettach();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Called when a timeout armed by a request expires before a reply or a send failure has
     * cancelled it.
     */
    @Override
    public void onTimeOut()
    {
        closeProgressDialog();
        Toast.makeText(settingRecordView.getMyContext(), R.string.rt_overtime, Toast.LENGTH_SHORT).show();
    }
}
