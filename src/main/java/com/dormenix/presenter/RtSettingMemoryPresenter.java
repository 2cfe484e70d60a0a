/*
 * Drives a memory card screen. getSDSpace queries free and total space, formatSD asks for
 * confirmation before sending a format command, and onSocketEvent reports the replies to the view.
 * The isGetSDSpace flag keeps at most one space query pending: it is set when a query is sent and
 * cleared by the reply, the timeout, a successful format or dettach. A socket connect success
 * event triggers a new query, so a query skipped while disconnected is made once the connection
 * comes up.
 */
package com.dormenix.presenter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.rt_ufo_together.R;
import com.bravador.RTDeviceCmd;
import com.dormenix.presenter.inter.RtSettingMemoryView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class RtSettingMemoryPresenter extends RtBasePresenter<RtSettingMemoryView> {
    RtSettingMemoryView settingMemoryView;
    /**
     * Guards against sending duplicate space queries. It is cleared by the space reply, the
     * timeout, a successful format or dettach, so a later call queries again.
     */
    boolean isGetSDSpace = false;

    public RtSettingMemoryPresenter(RtSettingMemoryView view) {
        super(view);
        settingMemoryView = view;
        EventBus.getDefault().register(this);
        isGetSDSpace = false;
    }

    /**
     * The dialog and timeout are armed even when no query is sent, so a skipped call ends in
     * onTimeOut.
     */
    public void getSDSpace() {
        openProgressDialog();
        setTimeOut();

        // A query is sent only when connected and none is pending; otherwise only a log line is
        // written.
        if(RTDeviceCmd.checkConnectState() && !isGetSDSpace) {
            isGetSDSpace = true;
            rtDeviceCmdUtils.GetSDSpace();
        }else{
            Log.d("test"," socket not connect ");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSocketEvent(Bundle bundle) {
        String msgType = bundle.getString("socket_msg_type");
        if(msgType == null) {
            return;
        }

        if(msgType.equals("socket_send_faile") || msgType.equals("socket_connect_faile")) {
            // send and connection failures are ignored here
        }else if(msgType.equals("socket_connect_success")) {
            Log.d("test"," socket connect success ");
            // Retries the query on connect; the flag still blocks it if one is already pending.
            getSDSpace();
        }else if(msgType.equals("socket_msg_receive")) {
            String msgReceive = bundle.getString("socket_msg_receive");
            closeProgressDialog();
            cancelTimeout();
            try {
                JSONObject object = new JSONObject(msgReceive);
                String type = object.getString("type");
                if("getsdspace_res".equals(type)) {
                    isGetSDSpace = false;
                    int errorcode = object.getInt("errorcode");
                    // sdspace is truncated to an int before sdspace_decimals is added, e.g. 3.7
                    // with decimals 0.25 gives 3.25; totalspace is used as received, so 7.5 with
                    // 0.25 gives 7.75.
                    double sdspace =(int) object.getDouble("sdspace");
                    if(object.has("sdspace_decimals")) {
                        double sdspace_decimals = object.getDouble("sdspace_decimals");
                        sdspace = sdspace + sdspace_decimals;
                    }
                    double totalspace = object.getDouble("totalspace");
                    if(object.has("totalspace_decimals")) {
                        double totalspace_decimals = object.getDouble("totalspace_decimals");
                        totalspace = totalspace + totalspace_decimals;
                    }
                    Log.d("SDSpaceCallBack","errorcode: "+ errorcode + ", sdspace = " + sdspace + ", totalspace" + totalspace);
                    settingMemoryView.getSDSpaceCallBack(errorcode,sdspace,totalspace);
                } else if("setsdformat_res".equals(type)) {
                    int status = object.getInt("status");
                    // On success the flag is cleared before getSDSpace, so the refresh query is
                    // not blocked by one still marked pending.
                    if(status == 0x10500) {
                        isGetSDSpace = false;
                        getSDSpace();
                        Toast.makeText(settingMemoryView.getMyContext(),R.string.rt_format_success,Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(settingMemoryView.getMyContext(),R.string.rt_format_fail,Toast.LENGTH_SHORT).show();
                    }
                }

            }catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public void formatSD() {
        // Nothing is sent until the user confirms; cancel only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(settingMemoryView.getMyContext());
        builder.setTitle(R.string.rt_warning_title);
        builder.setMessage(R.string.format_device_sd_scard_message);
        builder.setPositiveButton(R.string.rt_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The progress dialog and timeout are armed only on confirmation, just before the
                // format command goes out.
                openProgressDialog();
                setTimeOut();
                rtDeviceCmdUtils.SetSDFormat();
            }
        });
        builder.setNegativeButton(R.string.rt_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void dettach() {
        super.dettach();
        isGetSDSpace = false;
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onTimeOut() {
        // Clearing the flag lets the next getSDSpace send a query again after one went unanswered.
        isGetSDSpace = false;
        closeProgressDialog();
        Toast.makeText(settingMemoryView.getMyContext(),R.string.rt_overtime,Toast.LENGTH_SHORT).show();
    }
}
