/*
 * Drives a native link to a device at a typed IP and port over TCP or UDP, and while connected
 * sends a fixed 11-value frame on a repeating timer. Connect and disconnect set isConn, which the
 * send button checks before it starts. Send and stop create and cancel a single Timer and
 * TimerTask pair. onStart returns the buttons to the disconnected state and onStop cancels the
 * timer and disconnects, so each return to the screen needs a new connect. The IP is remembered in
 * the preferences file a and saved whenever sending starts.
 */
package com.dormenix.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.drasatix.Const;
import com.rt_ufo_together.R;
import com.bravador.UAVNative;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class RtUAVDemoActivity extends AppCompatActivity implements View.OnClickListener {

    Button btn_conn, btn_disConn, btn_send, btn_stop;
    EditText tv_ip, tv_port, et_space;
    RadioGroup radioGroup;
    UAVNative uavNative;
    Timer timer;
    private int conType;
    TimerTask timerTask;
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rt_activity_uav);

        preferences = getSharedPreferences("a", MODE_PRIVATE);

        btn_conn = findViewById(R.id.btn_conn);
        btn_conn.setOnClickListener(this);
        btn_disConn = findViewById(R.id.btn_disConn);
        btn_disConn.setOnClickListener(this);
        btn_send = findViewById(R.id.btn_send);
        btn_send.setOnClickListener(this);
        btn_stop = findViewById(R.id.btn_stop);
        btn_stop.setOnClickListener(this);
        tv_ip = findViewById(R.id.tv_ip);
        tv_port = findViewById(R.id.tv_port);
        et_space = findViewById(R.id.et_space);

        // conType is passed to RVSTConnect as its third argument, 1 for TCP and 2 for UDP; it
        // starts at UDP until a radio button changes it.
        conType = 2; // UDP
        radioGroup = findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Changing protocol drops any open link and marks the screen unconnected, so the
                // next connect uses the new conType. The listener only runs after onCreate has
                // finished, when uavNative already exists.
                uavNative.RVSTDisConnect();
                btn_conn.setEnabled(true);
                btn_disConn.setEnabled(false);
                isConn = false;
                if (checkedId == R.id.rb_tcp) {
                    conType = 1; // TCP
                } else if (checkedId == R.id.rb_upd) {
                    conType = 2; // UDP
                }
            }
        });

        // The last IP used for sending comes back here, falling back to Const.sonix_ip when none
        // has been saved; the port field is not stored.
        tv_ip.setText(preferences.getString("ip", Const.sonix_ip));
        uavNative = new UAVNative();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every start, including a return from another screen, shows the disconnected layout. This
        // matches onStop, which has already cancelled sending and disconnected.
        btn_send.setEnabled(true);
        btn_stop.setEnabled(false);
        btn_disConn.setEnabled(false);
        btn_conn.setEnabled(true);
        isConn = false;
    }

    /**
     * True only between a connect that returned 0 and the next disconnect, protocol change or
     * onStart.
     */
    boolean isConn = false;
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_conn) {
            // Only a return of 0 counts as connected; a non-numeric or empty port is a failed
            // connection.
            int RVSTConnectRet = -1;
            try {
                RVSTConnectRet = uavNative.RVSTConnect(tv_ip.getText().toString(), Integer.parseInt(tv_port.getText().toString()), conType, 0);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (RVSTConnectRet == 0) { //0为连接成功
                btn_conn.setEnabled(false); 
                btn_disConn.setEnabled(true);
                isConn = true;
                Toast.makeText( RtUAVDemoActivity.this , "连接成功", Toast.LENGTH_LONG).show();
            }else {
                Toast.makeText( RtUAVDemoActivity.this , "连接失败", Toast.LENGTH_LONG).show();
            }
        }else if (id == R.id.btn_disConn) {
            uavNative.RVSTDisConnect();
            btn_conn.setEnabled(true);
            btn_disConn.setEnabled(false);
            isConn = false;
        }else if (id == R.id.btn_send) {
            if (!isConn) {
                Toast.makeText( RtUAVDemoActivity.this , "没有连接，请先连接", Toast.LENGTH_LONG).show();
                return;
            }
            btn_send.setEnabled(false);
            btn_stop.setEnabled(true);
            // Any earlier timer is cancelled first so only one task sends at a time. A cancelled
            // TimerTask cannot be scheduled again, so a fresh one is built below.
            if (timerTask != null) { 
                timerTask.cancel();
                timerTask = null;
            }
            if (timer != null) { 
                timer.cancel();
                timer = null;
            }
            // commit writes the IP synchronously before sending begins.
            preferences.edit().putString("ip", tv_ip.getText().toString()).commit();

            Random random = new Random();
            timerTask = new TimerTask() {
                @Override
                public void run() {

                    runTime ++;

                    // The frame is rebuilt on every tick so the checksum slot at index 9 starts
                    // from 0; reusing the array would XOR onto the last result. This runs on the
                    // Timer's own thread, not the UI thread.
                    int[] bytes = new int[]{
                            0xCC,
                            128,
                            128,
                            128,
                            128,
                            2,
                            80,
                            80,
                            80,
                            0,
                            51,
                    };

                    // 校验位: bytes[1]..bytes[8] 异或
                    for (int i = 1; i < 9; i++){
                        // With the fixed values, 128^128^128^128 is 0, then ^2 gives 2, ^80 gives
                        // 82, ^80 gives 2 and ^80 gives 82, so index 9 is always 82.
                        bytes[9] ^= bytes[i];
                    }
                    uavNative.RVSTSendUAVData(bytes.length, bytes);

                    Log.d("test", bytes[1] + "-" + bytes[2] + "-" + bytes[3] + "-" + bytes[4] + "-" + bytes[5] + "-" + bytes[6] + "-" + bytes[7] + "-" + bytes[8] + "-" + bytes[9] + "-" + bytes[10]);
                }
            };
            timer = new Timer();
            // The interval is used both as the first delay and as the period, in milliseconds;
            // empty or non-numeric text, or a value of 0 or below, sends nothing and stops as the
            // stop button does.
            try {
                timer.schedule(timerTask, Integer.parseInt(et_space.getText().toString()), Integer.parseInt(et_space.getText().toString()));
            } catch (IllegalArgumentException e) {
                // NumberFormatException extends IllegalArgumentException, so this one catch covers
                // bad text as well as a delay or period that Timer rejects. The stop branch then
                // cancels the new timer and restores the buttons.
                onClick(btn_stop);
            }
        }else if (id == R.id.btn_stop) {
            if (timerTask != null) { timerTask.cancel(); timerTask = null; }
            if (timer != null) { timer.cancel(); timer = null; }
            btn_send.setEnabled(true);
            btn_stop.setEnabled(false);
        }
        
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen stops the sending thread before the link is closed.
        if (timerTask != null) { timerTask.cancel(); timerTask = null; }
        if (timer != null) { timer.cancel(); timer = null; }
        uavNative.RVSTDisConnect();
    }

    private int runTime = 0;
    private int[] checks = {1,2,3,4,5,6,7,8};
}
