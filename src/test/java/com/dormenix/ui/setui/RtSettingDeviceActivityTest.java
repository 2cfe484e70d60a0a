package com.dormenix.ui.setui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.bravador.RTCamera;
import com.bravador.RTCameraSettings;
import com.bravador.RTDeviceCmd;
import com.dormenix.other.RTDeviceCmdUtils;
import com.dormenix.ui.fileui.RtCardRig;
import com.drasatix.Const;
import com.rt_ufo_together.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RtSettingDeviceActivityTest {

    /**
     * True when the latest toast has exactly the text of the given string resource.
     */
    static boolean toast(RtSettingDeviceActivity a, int text) {
        return a.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void powerFrequencyOsdClockSyncAndFactoryReset() throws Exception {
        Camera.start();
        // Set before the screen opens, so the first value the screen reads back is 50.
        RTCameraSettings.powerFrequency = 50;
        ActivityController<RtSettingDeviceActivity> c = Camera.open(RtSettingDeviceActivity.class, R.id.rt_set_device);
        RtSettingDeviceActivity a = c.get();
        Camera.waitFor(() -> ("" + RTCamera.firmware).equals(a.txtFwVersion.getText().toString()));
        assertEquals("50", a.powerFrequency.getText().toString());
        Camera.idle(1000);

        // Spinner index 1 is the 60 entry; the wait checks that the screen and the camera both
        // take it.
        a.powerFrquencySpinner.setSelection(1);
        Camera.waitFor(() -> a.powerFrequency.getText().toString().equals("60"));
        assertEquals(60, RTCameraSettings.powerFrequency);

        a.setOsdLayout.performClick();
        Camera.waitFor(() -> a.osdDialog.getDialog() != null);
        AlertDialog osd = (AlertDialog) a.osdDialog.getDialog();
        osd.findViewById(R.id.osd_switch).performClick();
        Camera.waitFor(() -> RTCameraSettings.osd == 1 && toast(a, R.string.rt_setting_command_success));
        ((EditText) osd.findViewById(R.id.edit_osd)).setText("DRONE 7");
        osd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Camera.waitFor(() -> toast(a, R.string.rt_send_file_finish));
        assertEquals("DRONE 7", RTCameraSettings.osdName);

        a.layoutSyncTime.performClick();
        Camera.waitFor(() -> toast(a, R.string.rt_synctime));
        // Clock sync counts as done when the camera's clock offset is under 60_000 ms, one minute,
        // in either direction.
        assertTrue(Math.abs(RTCameraSettings.clockOffset) < 60_000);

        a.layoutReset.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Camera.waitFor(() -> toast(a, R.string.reset_to_default_succcess));
        // Power frequency was moved to 60 above, so reading 50 here shows the factory reset
        // restored it; osd likewise returns to 0 from the 1 set earlier.
        assertEquals(50, RTCameraSettings.powerFrequency);
        assertEquals(0, RTCameraSettings.osd);
        c.destroy();
    }

    @Test
    public void firmwareUpgradeSendsTheFileThenUpgrades() throws Exception {
        Camera.start();
        File dir = new File(Const.PHONE_FIRMWARE_PATH);
        dir.mkdirs();
        int next = RTCamera.firmware + 1;
        // The file's first line carries a version one above the camera's, and the camera must
        // report that version once upgraded.
        Files.write(new File(dir, "fw.bin").toPath(), (next + "\nimage").getBytes());
        ActivityController<RtSettingDeviceActivity> c = Camera.open(RtSettingDeviceActivity.class, R.id.rt_set_device);
        RtSettingDeviceActivity a = c.get();
        Camera.waitFor(() -> !a.txtFwVersion.getText().toString().isEmpty());
        Camera.idle(1000);

        a.upgradeLayout.performClick();
        Camera.waitFor(() -> RTCamera.firmware == next);
        // Matching only the exact class android.app.AlertDialog leaves out subclasses such as
        // ProgressDialog; once two such dialogs have shown, the latest one should carry the
        // upgrade result message.
        Camera.waitFor(() -> ShadowDialog.getShownDialogs().stream().filter(d -> d.getClass() == android.app.AlertDialog.class).count() == 2);
        assertEquals(a.getString(R.string.upgrade_fw_success),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(a.progressDialog.isShowing());
        c.destroy();
    }

    @Test
    public void aFirmwareFileGoneBeforeTheUploadEndsInTheUploadError() throws Exception {
        Camera.start();
        File fw = new File(Const.PHONE_FIRMWARE_PATH, "fw.bin");
        fw.getParentFile().mkdirs();
        Files.write(fw.toPath(), ((RTCamera.firmware + 1) + "\nimage").getBytes());
        ActivityController<RtSettingDeviceActivity> c = Camera.open(RtSettingDeviceActivity.class, R.id.rt_set_device);
        RtSettingDeviceActivity a = c.get();
        Camera.waitFor(() -> !a.txtFwVersion.getText().toString().isEmpty());
        Camera.idle(1000);

        a.upgradeLayout.performClick();
        fw.delete(); // before the camera's port for it comes back
        // Removing the file mid-upload must end in the upgrade error toast instead of leaving the
        // screen waiting.
        Camera.waitFor(() -> toast(a, R.string.upgrade_fw_error));
        c.destroy();
    }

    @Test
    public void commandsQueuedRightAfterConnectReachTheCameraInTheirOrder() throws Exception {
        Camera.start();
        // Registered before the reconnect, so no reply to the queued commands is missed.
        RtCardRig.Replies replies = new RtCardRig.Replies();
        EventBus.getDefault().register(replies);
        // Drops the connection Camera.start made, so the new utils object opens a fresh connection
        // while the commands are being queued.
        RTDeviceCmd.disConnectSocket();
        RTDeviceCmdUtils utils = new RTDeviceCmdUtils();
        utils.connectSocket("127.0.0.1");
        // Fifty commands, with lengths 1 to 50, are queued without waiting for the connection; the
        // camera's record length ends at 50 only if they arrive in order.
        for (int length = 1; length <= 50; length++) utils.SetRecordLength(length);
        utils.GetDeviceParameter();
        // The parameter query is queued last, so its reply is the point at which to count the
        // fifty record-length replies before it.
        Camera.waitFor(() -> replies.types.contains("getdeviceparameter_res"));
        assertEquals(50, replies.types.stream().filter("setrecordlength_res"::equals).count());
        assertEquals(50, RTCamera.recordLength);
        EventBus.getDefault().unregister(replies);
    }
}
