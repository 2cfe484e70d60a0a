/*
 * Runs the flight control screen and ties its lifecycle to a PlaneController. onCreate picks a
 * right- or left-hand layout from GlobalSettings, wires the buttons, builds the controller and
 * queues its handshake, then sets the photo and video folders that FileUtil uses. After that,
 * onResume resumes the controller, onPause pauses it, and onDestroy stops it. onPause also saves
 * flight arguments when auto-save is on. The screen is kept on only between onResume and onPause.
 */
package com.belveza.yeeplane.activity.fpvHT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;

import com.drasatix.Const;
import com.belveza.yeeplane.R;
import com.belveza.yeeplane.activity.FileMediaPickActivity;
import com.belveza.yeeplane.activity.fpvHT.common.GlobalSettings;
import com.belveza.yeeplane.activity.fpvHT.common.PlaneController;
import com.belveza.yeeplane.activity.fpvHT.util.FileUtil;

public class ControlActivity extends Activity implements View.OnClickListener {
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private PlaneController planeController;
    private AlertDialog fpvInfoDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init looks up back_home, album, both VR album buttons, fpv_info and root by id, so both
        // layouts must contain all of them; otherwise findViewById returns null and the listener
        // call throws.
        if (GlobalSettings.isRightHandMode()) {
            setContentView(R.layout.control_layout_right);
        } else {
            setContentView(R.layout.control_layout);
        }

        init();

        // Const's folders are set before the two path getters are read, and checkAndCreateFolder
        // runs only after FileUtil's static paths hold those values.
        Const.setFileFolder("Sky_Rider_Flight", "Video", "Photo", "DCIM/Sky_Rider_Flight/Sky_Rider_Flight");
        FileUtil.PHOTO_PATH = Const.getPhoneSnapshotPath();
        FileUtil.VIDEO_PATH = Const.getPhoneRecordPath();
        FileUtil.checkAndCreateFolder();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Added here and cleared in onPause, so the screen stays on only while this activity is in
        // the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        planeController.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        planeController.pause();
        // Flight arguments are written on every pause, but only when auto-save is enabled.
        if (GlobalSettings.isAutoSave()) {
            GlobalSettings.saveFlightArguments();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        planeController.stop();
    }

    @Override
    public void onClick(View view) {
        // The album button and both VR-mode album buttons all open the same picker, tagged with
        // activityName "ht-fpv".
        switch (view.getId()) {
            case R.id.back_home:
                finish();
                break;
            case R.id.album:
            case R.id.vr_mode_album_left:
            case R.id.vr_mode_album_right:
                Intent intent = new Intent(this, FileMediaPickActivity.class);
                intent.putExtra("activityName", "ht-fpv");
                startActivity(intent);
                break;
        }
    }

    private void init() {
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "PlaneController: UDP lock");
        // Not reference counted, so one release would undo any number of acquire calls on this
        // lock.
        wakeLock.setReferenceCounted(false);

        findViewById(R.id.back_home).setOnClickListener(this);
        findViewById(R.id.album).setOnClickListener(this);
        findViewById(R.id.vr_mode_album_left).setOnClickListener(this);
        findViewById(R.id.vr_mode_album_right).setOnClickListener(this);
        // The dialog is built once here; each long press sets a fresh version message before
        // showing it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.fpv_info);
        fpvInfoDialog = builder.create();
        // Long press shows the FPV firmware version once the plane is ready.
        findViewById(R.id.fpv_info).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (planeController.isPlaneReady()) {
                    fpvInfoDialog.setMessage("Ver: " + planeController.getFpvVersion());
                    fpvInfoDialog.show();
                }
                return true;
            }
        });

        // The long-click listener reads this field only when clicked, so the controller can be
        // created after the listener is attached.
        planeController = new PlaneController(this);
        // The handshake goes through the root view's message queue instead of being called inline,
        // so it runs on the UI thread after onCreate has returned.
        findViewById(R.id.root).post(new Runnable() {
            @Override
            public void run() {
                planeController.handshake();
            }
        });
    }
}
