/*
 * Clicks each of the four file-type buttons on one screen and checks which activity each one
 * starts.
 */
package com.dormenix.ui.fileui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.rt_ufo_together.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtFileTypeActivityTest {
    @Test
    public void eachButtonOpensItsFileScreen() {
        RtFileTypeActivity a = Robolectric.buildActivity(RtFileTypeActivity.class).setup().get();
        // The two arrays pair by index, so a button and its expected screen must stay at the same
        // position.
        int[] buttons = {R.id.rt_btn_remoteVideo, R.id.rt_btn_remotePic, R.id.rt_btn_photoVideo, R.id.rt_btn_photoPic};
        Class<?>[] screens = {RtFileSDVideoActivity.class, RtFileSDImageActivity.class, RtFilePhoneVideoActivity.class, RtFilePhoneImageActivity.class};
        for (int i = 0; i < 4; i++) {
            a.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // start caused by its own click.
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
