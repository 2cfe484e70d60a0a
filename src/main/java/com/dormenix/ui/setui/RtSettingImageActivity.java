/*
 * Shows and edits image settings for the connected device: WDR, mirror and flip switches plus a
 * recording-mode spinner. After the base class reports the service connected, the presenter gets
 * rtDeviceCmdUtils and getVideoState is requested. getVideoModelCallBack loads the spinner and
 * getVideoStatusCallBack sets the switches, and neither sends anything back.
 * getVideoStatusCallBack then registers the change listeners after one second. From then on, each
 * toggle or selection goes to the presenter, and the matching set callback refreshes the status
 * text.
 */
package com.dormenix.ui.setui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.rt_ufo_together.R;
import com.dormenix.presenter.RtSettingImagePresenter;
import com.dormenix.presenter.inter.RtSettingImageView;
import com.dormenix.ui.RtBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class RtSettingImageActivity extends RtBaseActivity implements RtSettingImageView {

    TextView wdrStatus;
    Switch wdrSwitch;
    TextView recordMode;
    Spinner modeSetSpinner;
    TextView mirrorStatus;
    Switch mirrorSwitch;
    TextView flipStatus;
    Switch flipSwitch;
    RtSettingImagePresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rt_activity_setting_image);
        setTitle(R.string.rt_image);

        wdrStatus = findViewById(R.id.wdr_status);
        wdrSwitch = findViewById(R.id.wdr_switch);
        mirrorStatus = findViewById(R.id.mirror_status);
        mirrorSwitch = findViewById(R.id.mirror_switch);
        flipStatus = findViewById(R.id.flip_status);
        flipSwitch = findViewById(R.id.flip_switch);
        recordMode = findViewById(R.id.record_mode);
        modeSetSpinner = findViewById(R.id.mode_set_spinner);
        doBund();

        presenter = new RtSettingImagePresenter(this);
    }

    @Override
    public void OnServiceConnected() {
        presenter.setRtDeviceCmdUtils(rtDeviceCmdUtils);
        presenter.getVideoState();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unBund();
        presenter.dettach();
    }

    @Override
    public void getVideoModelCallBack(String[] modes, int model) {
        // A null mode list is treated as a failed read: only a toast is shown and the spinner
        // keeps its previous adapter.
        if (modes == null) {
            Toast.makeText(RtSettingImageActivity.this, R.string.rt_get_data_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < modes.length; i++) {
            // Null entries are dropped from the spinner list, while the label below reads
            // modes[model] from the unfiltered array.
            if (modes[i] != null) {

                list.add(modes[i]);
            }
        }
        ArrayAdapter arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        modeSetSpinner.setAdapter(arrayAdapter);

        recordMode.setText(modes[model]);
        modeSetSpinner.setSelection(model);
    }

    @Override
    public void getVideoStatusCallBack(int wdr, int mirror, int flip) {
        Log.d("test", "---------getVideoStatusCallBack-------flip=" + flip);
        // Only the value 1 counts as on; 0 or any other value leaves the switch off.
        wdrSwitch.setChecked((wdr == 1) ? true : false);
        mirrorSwitch.setChecked((mirror == 1) ? true : false);
        flipSwitch.setChecked((flip == 1) ? true : false);

        // Labels are read back from the switches just set, so text and switch state agree.
        wdrStatus.setText(wdrSwitch.isChecked() ? R.string.rt_status_yes : R.string.rt_status_no);
        mirrorStatus.setText(mirrorSwitch.isChecked() ? R.string.rt_status_yes : R.string.rt_status_no);
        flipStatus.setText(flipSwitch.isChecked() ? R.string.rt_status_yes : R.string.rt_status_no);
        // getSelectedItem returns null when the spinner has no items, for example before the mode
        // list has arrived. The resulting exception is caught, so the listener registration below
        // is still scheduled.
        try {
            recordMode.setText(modeSetSpinner.getSelectedItem().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        //延时注册监听，防止初始化的状态被监听
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setListener();
            }
        }, 1000);
    }


    @Override
    public void setWDRCallback(boolean result) {
        // The label changes only on success; after a failure the switch keeps the user's new
        // position while the label keeps the old state. Mirror and flip below follow the same
        // rule.
        if (result) {
            Toast.makeText(RtSettingImageActivity.this, R.string.rt_setting_command_success, Toast.LENGTH_SHORT).show();
            wdrStatus.setText(wdrSwitch.isChecked() ? R.string.rt_status_yes : R.string.rt_status_no);
        } else {
            Toast.makeText(RtSettingImageActivity.this, R.string.rt_setting_command_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setMirrorCallback(boolean result) {
        if (result) {
            Toast.makeText(RtSettingImageActivity.this, R.string.rt_setting_command_success, Toast.LENGTH_SHORT).show();
            mirrorStatus.setText(mirrorSwitch.isChecked() ? R.string.rt_status_yes : R.string.rt_status_no);
        } else {
            Toast.makeText(RtSettingImageActivity.this, R.string.rt_setting_command_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setFlipCallback(boolean result) {
        if (result) {
            Toast.makeText(RtSettingImageActivity.this, R.string.rt_setting_command_success, Toast.LENGTH_SHORT).show();
            flipStatus.setText(flipSwitch.isChecked() ? R.string.rt_status_yes : R.string.rt_status_no);
        } else {
            Toast.makeText(RtSettingImageActivity.this, R.string.rt_setting_command_fail, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void setVideoParamsCallBack(boolean result) {
        if (result) {
            Toast.makeText(RtSettingImageActivity.this, R.string.rt_setting_command_success, Toast.LENGTH_SHORT).show();
            // The label takes the spinner's current entry, the mode the user just picked.
            recordMode.setText(modeSetSpinner.getSelectedItem().toString());
        } else {
            Toast.makeText(RtSettingImageActivity.this, R.string.rt_setting_command_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Context getMyContext() {
        return this;
    }

    public void setListener() {
        modeSetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Sends the list position, not the text; since null modes were dropped when the
                // list was built, the position counts only non-null entries.
                presenter.setVideoModel(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //监听WDR开关
        wdrSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switch states go out as 1 for on and 0 for off, the same encoding
                // getVideoStatusCallBack reads back.
                int state = isChecked ? 1 : 0;
                presenter.setWdrState(state);

            }
        });
        //mirror
        mirrorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int mirror = isChecked ? 1 : 0;
                presenter.setMirrorState(mirror);
            }
        });
        //翻转
        flipSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int flip = isChecked ? 1 : 0;
                presenter.setFlipState(flip);
            }
        });
    }
}
