/*
 * Shows memory-card capacity and offers a format button. After the service connects, the presenter
 * receives rtDeviceCmdUtils and is asked for the card space, and getSDSpaceCallBack turns the
 * reply into two GB labels or a toast for either of the two codes it checks.
 */
package com.dormenix.ui.setui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.rt_ufo_together.R;
import com.dormenix.presenter.RtSettingMemoryPresenter;
import com.dormenix.presenter.inter.RtSettingMemoryView;
import com.dormenix.ui.RtBaseActivity;

public class RtSettingMemoryActivity extends RtBaseActivity implements RtSettingMemoryView {

    TextView tvSpace;
    TextView tvShengyu;

    Button btnFormat;
    RtSettingMemoryPresenter presenter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rt_activity_setting_memory);
        setTitle(R.string.rt_memory_card);
        presenter=new RtSettingMemoryPresenter(this);
        tvSpace = findViewById(R.id.tv_space);
        tvShengyu = findViewById(R.id.tv_shengyu);
        btnFormat = findViewById(R.id.btn_format);
        btnFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.formatSD();
            }
        });
        doBund();
    }

    @Override
    public void OnServiceConnected() {
        presenter.setRtDeviceCmdUtils(rtDeviceCmdUtils);
        presenter.getSDSpace();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.dettach();
        unBund();
    }

    @Override
    public  void getSDSpaceCallBack(int code,double  percent, double totalGb) {

        // percentage is reduced to float precision before scaling
        percent = (float) percent / 100.0F;

        // Codes 3 and 16 only show a toast and leave both labels unchanged; every other code is
        // treated as a valid reading.
        if (code == 3) {
            Toast.makeText(RtSettingMemoryActivity.this, R.string.please_input_sdcard, Toast.LENGTH_SHORT).show();
        } else if (code == 16) {
            Toast.makeText(RtSettingMemoryActivity.this, R.string.sd_card_type_error, Toast.LENGTH_SHORT).show();
        } else {

            // Example: percent 25 and totalGb 32.0 give a factor of 0.25, so tvShengyu shows 8.00
            // GB and tvSpace shows 32.00 GB.
            final double gb = totalGb * percent;
            // String.format uses the default locale, so the decimal separator can be a comma in
            // some languages.
            tvSpace.setText(String.format("%.2f", totalGb) + " GB");
            tvShengyu.setText(String.format("%.2f",gb) + " GB");
            Log.d("updateSDSpace", "tvSpace = " + String.format("%.2f", totalGb) + ", tvShengyu = " + String.format("%.2f", gb));
        }
    }

    @Override
    public Context getMyContext() {
        return this;
    }
}
