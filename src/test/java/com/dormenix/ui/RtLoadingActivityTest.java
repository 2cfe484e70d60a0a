/*
 * Checks that the loading screen closes itself with no input: it must still be open after 2.9 s of
 * main-looper time and already finishing once 3.1 s have passed.
 */
package com.dormenix.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RtLoadingActivityTest {

    @Test
    public void showsThenClosesByItself() {
        RtLoadingActivity a = Robolectric.setupActivity(RtLoadingActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(a.isFinishing());
        // Another 200 ms puts the looper clock at 3.1 s, so the close has to be scheduled
        // somewhere between 2.9 s and 3.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(a.isFinishing());
    }
}
