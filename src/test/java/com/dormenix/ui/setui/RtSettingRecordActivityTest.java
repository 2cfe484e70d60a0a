package com.dormenix.ui.setui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bravador.RTCamera;
import com.bravador.RTCameraSettings;
import com.bravador.RTDeviceCmd;
import com.rt_ufo_together.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RtSettingRecordActivityTest {

    @Test
    public void recordLoopLengthAndModeChangeTheCamera() throws Exception {
        Camera.start();
        // Loop off and a length of 60 are set before the screen opens, so its first read shows 60.
        RTCameraSettings.loop = 0;
        RTCamera.recordLength = 60;
        ActivityController<RtSettingRecordActivity> c = Camera.open(RtSettingRecordActivity.class, R.id.rt_set_record);
        RtSettingRecordActivity a = c.get();
        Camera.waitFor(() -> a.etLength.getText().toString().equals("60"));
        assertEquals("1920x1080 25fps", a.modeSpinner.getSelectedItem());

        a.recordSwitch.performClick();
        // list() is null until the video folder exists, hence the null check before the length;
        // one file there means recording started.
        Camera.waitFor(() -> new File(Camera.card, "video").list() != null && new File(Camera.card, "video").list().length == 1);
        a.loopSwitch.performClick();
        Camera.waitFor(() -> RTCameraSettings.loop == 1);
        a.etLength.setText("5");
        a.findViewById(R.id.btn_record_length).performClick();
        Camera.waitFor(() -> RTCamera.recordLength == 5);
        a.modeSpinner.setSelection(3);
        // Mode position 3 is expected to set resolution 1 with bitrate 4096.
        Camera.waitFor(() -> RTCameraSettings.recResolution == 1 && RTCameraSettings.recBitrate == 4096);

        // Any new toast counts, so the count is taken before the click that stops recording.
        int toasts = ShadowToast.shownToastCount();
        a.recordSwitch.performClick();
        Camera.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        c.destroy();
    }

    @Test
    public void aRecordSwitchTheCameraCannotGetClosesItsWaitDialog() throws Exception {
        Camera.start();
        ActivityController<RtSettingRecordActivity> c = Camera.open(RtSettingRecordActivity.class, R.id.rt_set_record);
        RtSettingRecordActivity a = c.get();
        Camera.waitFor(() -> a.etLength.getText().length() > 0);
        // Dropped after the screen has loaded, so only the record switch command finds no
        // connection.
        RTDeviceCmd.disConnectSocket();
        a.recordSwitch.performClick();
        Camera.waitFor(() -> a.getString(R.string.rt_connect_not_ready).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        c.destroy();
    }
}
