/*
 * Shows and edits device settings through a presenter. Once the base class reports its service
 * connected, the presenter is handed rtDeviceCmdUtils and asked for the device parameters, and
 * replies come back through the RtSettingDeviceView callbacks. getDeviceParamsCallBack fills in
 * the versions and power frequency, then wires the click and selection listeners after a
 * one-second delay. Power frequency, OSD switch and text, firmware update, reset and time sync
 * each go out through a presenter call, and the matching callbacks update the views or show a
 * toast or dialog. The progress dialog and the OSD dialog are fields shared between the request
 * side and these callbacks.
 */
package com.dormenix.ui.setui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rt_ufo_together.R;
import com.dormenix.presenter.RtSettingDevicePresenter;
import com.dormenix.presenter.inter.RtSettingDeviceView;
import com.dormenix.ui.RtBaseActivity;
import com.dormenix.ui.wedget.OSDDialog;

public class RtSettingDeviceActivity extends RtBaseActivity implements RtSettingDeviceView {

    TextView powerFrequency;
    Spinner powerFrquencySpinner;
    RelativeLayout setWifiLayout;
    RelativeLayout setOsdLayout;
    RelativeLayout upgradeLayout;

    RelativeLayout layoutReset;
    RelativeLayout layoutSyncTime;

    TextView txtFwVersion;
    TextView txtIqVersion;
    RtSettingDevicePresenter presenter;

    /**
     * Spinner choices. Index 0 must stay "50" and index 1 "60", because getDeviceParamsCallBack
     * maps a reported 50 to position 0 and every other value to position 1, and the listener
     * parses the chosen entry back into the int it sends.
     */
    String[] frequency_set = new String[]{"50", "60"};

    ProgressDialog progressDialog = null;
    /**
     * One dialog instance is reused for every OSD status reply, so setOSDStatusCallBack updates
     * the switch of the same dialog that getOSDStatusCallBack showed.
     */
    OSDDialog osdDialog=new OSDDialog();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rt_activity_setting_device);
        setTitle(R.string.rt_device);

        powerFrequency = findViewById(R.id.power_frequency);
        powerFrquencySpinner = findViewById(R.id.power_frquency_spinner);
        setWifiLayout = findViewById(R.id.set_wifi_layout);
        setOsdLayout = findViewById(R.id.set_osd_layout);
        txtIqVersion = findViewById(R.id.txt_iq_version);
        txtFwVersion = findViewById(R.id.txt_fw_version);
        upgradeLayout = findViewById(R.id.upgrade_layout);
        layoutReset = findViewById(R.id.layout_reset);
        layoutSyncTime = findViewById(R.id.layout_syncTime);
        // Created before doBund, so it is already in place whenever OnServiceConnected calls it.
        presenter = new RtSettingDevicePresenter(this);

        ArrayAdapter arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, frequency_set);
        powerFrquencySpinner.setAdapter(arrayAdapter);
        // Default selection until the device reports its real frequency; no listener is attached
        // yet, so nothing is sent.
        powerFrquencySpinner.setSelection(0, true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Shown only while an upload is in progress and dismissed when the device answers it.
        progressDialog.setMessage("。。。");
        doBund();
    }

    @Override
    public void OnServiceConnected() {
        // The command helper is passed on first, then the parameters are requested; their values
        // are displayed by getDeviceParamsCallBack.
        presenter.setRtDeviceCmdUtils(rtDeviceCmdUtils);
        presenter.getDeviceParams();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.dettach();
        unBund();
    }

    @Override
    public void getDeviceParamsCallBack(int frequency, String iqVersion, String fwVersion) {
        txtIqVersion.setText(iqVersion);
        txtFwVersion.setText(fwVersion);
        // Example: a reported 50 selects "50"; 60, or any other value, selects index 1 and shows
        // "60".
        if (frequency == 50) {
            powerFrquencySpinner.setSelection(0, true);
        } else {
            powerFrquencySpinner.setSelection(1, true);
        }
        // Read from the spinner rather than the raw int, so the label always shows one of the two
        // listed values.
        powerFrequency.setText(powerFrquencySpinner.getSelectedItem().toString());

        //延时注册监听，防止初始化的状态被监听
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setListener();
            }
        }, 1000);
    }

    private void setListener() {
        powerFrquencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes frequency_set, so choosing position 1 sends the int 60; the
                // outcome is displayed by setPowerFrequencyCallBack.
                presenter.setPowerFrequency(Integer.parseInt(frequency_set[position]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //WiFi
        setWifiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplication(), RtSettingWifiActivity.class));
            }
        });
        //OSD 覆盖设置
        setOsdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only requests the current OSD state; the dialog opens in getOSDStatusCallBack
                // with the values returned.
                presenter.getOSDStatus();

            }
        });

        upgradeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.updateFw();
            }
        });

        layoutReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset is not sent here; it goes out only if the user confirms in showWarnDialog.
                showWarnDialog();
            }
        });
        layoutSyncTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.SyncTime();
            }
        });
    }

    /**
     * Confirmation dialog shared by updateCallBack and uploadCallBack on success; its only button
     * just closes it.
     */
    private void showSureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.upgrade_fw_success);
        builder.setPositiveButton(R.string.rt_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();

    }

    /**
     * Factory-reset confirmation: cancel only closes the dialog, while OK calls
     * presenter.resetDevice.
     */
    public void showWarnDialog() {

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

        builder.setTitle(R.string.rt_warning_title);
        builder.setMessage(R.string.rt_restore_factory_settings);
        builder.setNegativeButton(R.string.rt_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.rt_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.resetDevice();
            }
        });
        builder.create().show();
    }

    @Override
    public void setPowerFrequencyCallBack(boolean result) {
        if (result) {
            Toast.makeText(RtSettingDeviceActivity.this, R.string.rt_setting_command_success, Toast.LENGTH_SHORT).show();
            // The label changes only on success, so after a failure it keeps the last confirmed
            // frequency while the spinner shows the new choice.
            powerFrequency.setText(powerFrquencySpinner.getSelectedItem().toString());
        } else {
            Toast.makeText(RtSettingDeviceActivity.this, R.string.rt_setting_command_fail, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void updateCallBack(boolean result) {
        if (result) {
            showSureDialog();
        } else {
            // On failure the progress dialog is closed as well as the toast shown, in case
            // uploadingCallBack opened it.
            Toast.makeText(RtSettingDeviceActivity.this, R.string.send_fw_fail, Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
        }
    }

    @Override
    public void uploadCallBack(boolean result) {
        if (result) {
            progressDialog.dismiss();
            showSureDialog();
        } else {
            Toast.makeText(RtSettingDeviceActivity.this, R.string.upgrade_fw_error, Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
        }
    }

    @Override
    public void uploadingCallBack() {
        // Paired with uploadCallBack, which dismisses this dialog on both success and failure.
        progressDialog.show();
    }


    @Override
    public void getOSDStatusCallBack(int switchOn, String str) {
        osdDialog.setOSDInfo(switchOn, str);
        osdDialog.show(getSupportFragmentManager(),"osdDialog");
        // The listener forwards a changed switch state and any entered text to the presenter.
        osdDialog.setOnOSDListener(new OSDDialog.OnOSDListener() {
            @Override
            public void onOSDStateChange(int state) {
                presenter.setOSDStatus(state);
            }

            @Override
            public void onOSDSetString(String text) {
                presenter.setOSDString(text);
            }
        });
    }

    @Override
    public void setOSDStatusCallBack(int def) {

        // Moves the open dialog's switch to the value passed in, then shows the success toast;
        // there is no failure branch here.
        osdDialog.setSwitch(def);
        Toast.makeText(RtSettingDeviceActivity.this,R.string.rt_setting_command_success,Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setOSDStringCallBack(boolean result) {
        if (result) {
            // Toasts are posted through runOnUiThread, so this callback works even when it is
            // called from a thread other than the main one.
            RtSettingDeviceActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RtSettingDeviceActivity.this, RtSettingDeviceActivity.this.getString(R.string.rt_send_file_finish), Toast.LENGTH_SHORT).show();
                }
            });

        } else {
            RtSettingDeviceActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RtSettingDeviceActivity.this, RtSettingDeviceActivity.this.getString(R.string.rt_send_command_fail), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void resetToDefaultCallBack(boolean result) {
        if (result) {
            Toast.makeText(RtSettingDeviceActivity.this, RtSettingDeviceActivity.this.getString(R.string.reset_to_default_succcess), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(RtSettingDeviceActivity.this, RtSettingDeviceActivity.this.getString(R.string.reset_to_default_fail), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Context getMyContext() {
        return this;
    }
}
