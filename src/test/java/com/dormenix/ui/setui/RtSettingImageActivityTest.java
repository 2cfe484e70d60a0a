package com.dormenix.ui.setui;

import static org.junit.Assert.assertEquals;

import com.bravador.RTCamera;
import com.rt_ufo_together.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RtSettingImageActivityTest {

    @Test
    public void wdrMirrorFlipAndVideoModeShowWhatTheCameraReports() throws Exception {
        Camera.start();
        RTCamera.wdr = RTCamera.mirror = RTCamera.flip = 0;
        // Resolution 1 at 25 fps is expected to read as "1280x720 25fps".
        RTCamera.resolution = 1;
        RTCamera.fps = 25;
        ActivityController<RtSettingImageActivity> c = Camera.open(RtSettingImageActivity.class, R.id.rt_set_image);
        RtSettingImageActivity a = c.get();
        // The test takes the mode spinner getting an adapter as the sign that the screen has
        // loaded.
        Camera.waitFor(() -> a.modeSetSpinner.getAdapter() != null);
        assertEquals("1280x720 25fps", a.recordMode.getText().toString());
        assertEquals(a.getString(R.string.rt_status_no), a.wdrStatus.getText().toString());
        Camera.idle(1000);

        a.wdrSwitch.performClick();
        Camera.waitFor(() -> a.wdrStatus.getText().toString().equals(a.getString(R.string.rt_status_yes)));
        assertEquals(1, RTCamera.wdr);
        a.mirrorSwitch.performClick();
        Camera.waitFor(() -> a.mirrorStatus.getText().toString().equals(a.getString(R.string.rt_status_yes)));
        a.flipSwitch.performClick();
        Camera.waitFor(() -> a.flipStatus.getText().toString().equals(a.getString(R.string.rt_status_yes)));
        assertEquals(1, RTCamera.mirror);
        assertEquals(1, RTCamera.flip);

        // Mode list position 5 is 1920x1080 at 25 fps, which the camera stores as resolution 2.
        a.modeSetSpinner.setSelection(5);
        Camera.waitFor(() -> a.recordMode.getText().toString().equals("1920x1080 25fps"));
        assertEquals(2, RTCamera.resolution);
        c.destroy();
    }
}
