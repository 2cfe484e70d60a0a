package com.dormenix.ui.setui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.bravador.RTCameraSettings;
import com.rt_ufo_together.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RtSettingWifiActivityTest {

    @Test
    public void showsTheCamerasWifiAndChangesIt() throws Exception {
        Camera.start();
        RTCameraSettings.ssid = "RT-UFO";
        RTCameraSettings.pwd = "12345678";
        RTCameraSettings.wifiChannel = 6;
        ActivityController<RtSettingDeviceActivity> device = Camera.open(RtSettingDeviceActivity.class, R.id.rt_set_device);
        // The firmware version text shows the device screen has loaded before its Wi-Fi row is
        // clicked.
        Camera.waitFor(() -> device.get().txtFwVersion.length() > 0);
        Camera.idle(1000);
        device.get().setWifiLayout.performClick();
        // The Wi-Fi screen is built from the intent the device screen started, so it gets whatever
        // extras that screen passes.
        ActivityController<RtSettingWifiActivity> c = Robolectric.buildActivity(RtSettingWifiActivity.class,
                shadowOf(device.get()).getNextStartedActivity()).setup();
        RtSettingWifiActivity a = c.get();
        Camera.waitFor(() -> a.etSsid.getText().toString().equals("RT-UFO"));
        assertEquals("12345678", a.etPwd.getText().toString());
        assertEquals("6", a.etChannel.getText().toString());

        a.etChannel.setText("11");
        a.etSsid.setText("Drone-7");
        a.etPwd.setText("secret99");
        // The channel is typed as text and must reach the camera as the number 11.
        a.findViewById(R.id.btn_wifi_save).performClick();
        Camera.waitFor(() -> a.getString(R.string.rt_setting_command_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Drone-7", RTCameraSettings.ssid);
        assertEquals("secret99", RTCameraSettings.pwd);
        assertEquals(11, RTCameraSettings.wifiChannel);
        c.destroy();
        device.destroy();
    }
}
