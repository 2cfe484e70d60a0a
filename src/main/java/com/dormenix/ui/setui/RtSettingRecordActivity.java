/*
 * Once OnServiceConnected fires, the presenter gets the command helper and requests the capability
 * list, and the callback for that list fills the mode spinner. The switches and the length button
 * send their new value through the presenter, and each setter callback shows a success or failure
 * toast. onDestroy unbinds and detaches the presenter.
 */
package com.dormenix.ui.setui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.dormenix.presenter.RtSettingRecordPresenter;
import com.dormenix.presenter.inter.RtSettingRecordView;
import com.dormenix.ui.RtBaseActivity;
import com.rt_ufo_together.R;

/** The camera's recording: record mode, recording on/off, loop recording and its length. */
public class RtSettingRecordActivity extends RtBaseActivity implements RtSettingRecordView {

    Spinner modeSpinner;
    Switch recordSwitch;
    Switch loopSwitch;
    EditText etLength;
    RtSettingRecordPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rt_activity_setting_record);
        modeSpinner = findViewById(R.id.record_mode_spinner);
        recordSwitch = findViewById(R.id.record_switch);
        loopSwitch = findViewById(R.id.loop_switch);
        etLength = findViewById(R.id.et_record_length);
        // A click has already toggled the switch, so isChecked() is the new state, sent as 1 or 0;
        // the presenter field only has to be set before the first click.
        recordSwitch.setOnClickListener(v -> presenter.setRecordState(recordSwitch.isChecked() ? 1 : 0));
        loopSwitch.setOnClickListener(v -> presenter.setLoopRecordState(loopSwitch.isChecked() ? 1 : 0));
        findViewById(R.id.btn_record_length).setOnClickListener(
                v -> presenter.setLoopRecordLength(Integer.parseInt("0" + etLength.getText())));
        presenter = new RtSettingRecordPresenter(this);
        doBund();
    }

    @Override
    public void OnServiceConnected() {
        presenter.setRtDeviceCmdUtils(rtDeviceCmdUtils);
        presenter.getRecordCapability();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unBund();
        presenter.dettach();
    }

    @Override
    public void getRecordCapabilityCallBack(String[] modes, int position) {
        // The listener is cleared before the adapter swap and position restore and set again
        // afterwards, so those calls do not invoke it directly.
        modeSpinner.setOnItemSelectedListener(null);
        modeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, modes));
        modeSpinner.setSelection(position, false);
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Sends the spinner position, an index into the modes array just shown.
                presenter.setRecordModel(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void getRecordStateCallBack(double recstatus, int loop, int length) {
        // Any nonzero status turns a switch on; the length is shown as decimal text.
        recordSwitch.setChecked(recstatus != 0);
        loopSwitch.setChecked(loop != 0);
        etLength.setText(String.valueOf(length));
    }

    @Override
    public void setRecordStateCallBack(boolean result) {
        toast(result);
    }

    @Override
    public void setLoopRecordStateCallBack(boolean result) {
        toast(result);
    }

    @Override
    public void setLoopRecordLengthCallBack(boolean result) {
        toast(result);
    }

    @Override
    public void setRecordModelCallBack(boolean result) {
        toast(result);
    }

    /**
     * Shared by all four setter callbacks; it reports only success or failure, not which setting
     * it was.
     */
    void toast(boolean result) {
        Toast.makeText(this, result ? R.string.rt_setting_command_success : R.string.rt_setting_command_fail,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public Context getMyContext() {
        return this;
    }
}
