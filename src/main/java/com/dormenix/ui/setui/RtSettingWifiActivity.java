/*
 * Once OnServiceConnected fires, the presenter gets the command helper and asks for the current
 * Wi-Fi parameters, which fill the three fields. The save button sends the edited values back, and
 * the result is shown as a toast. onDestroy unbinds and detaches the presenter.
 */
package com.dormenix.ui.setui;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.dormenix.presenter.RtSettingWifiPresenter;
import com.dormenix.presenter.inter.RtSettingWifiView;
import com.dormenix.ui.RtBaseActivity;
import com.rt_ufo_together.R;

/** The camera's Wi-Fi: channel, name and password, read from the camera and saved to it. */
public class RtSettingWifiActivity extends RtBaseActivity implements RtSettingWifiView {

    EditText etChannel;
    EditText etSsid;
    EditText etPwd;
    RtSettingWifiPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rt_activity_setting_wifi);
        etChannel = findViewById(R.id.et_wifi_channel);
        etSsid = findViewById(R.id.et_wifi_ssid);
        etPwd = findViewById(R.id.et_wifi_pwd);
        // Empty channel text parses as 0 through the "0" prefix; the password goes before the SSID
        // in this call, and the fourth argument is always empty.
        findViewById(R.id.btn_wifi_save).setOnClickListener(v -> presenter.setWifiParams(
                Integer.parseInt("0" + etChannel.getText()), etPwd.getText().toString(), etSsid.getText().toString(), ""));
        presenter = new RtSettingWifiPresenter(this);
        doBund();
    }

    @Override
    public void OnServiceConnected() {
        presenter.setRtDeviceCmdUtils(rtDeviceCmdUtils);
        presenter.getWifiParams();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unBund();
        presenter.dettach();
    }

    @Override
    public void getWifiParamsCallBack(int wifiChannel, String ssid, String pwd) {
        // The channel is shown as decimal text, and the SSID and password replace whatever was
        // typed.
        etChannel.setText(String.valueOf(wifiChannel));
        etSsid.setText(ssid);
        etPwd.setText(pwd);
    }

    @Override
    public void setWifiParamsCallBack(boolean result) {
        Toast.makeText(this, result ? R.string.rt_setting_command_success : R.string.rt_setting_command_fail,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public Context getMyContext() {
        return this;
    }
}
