package com.dormenix.ui.setui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.UFOService;
import com.bravador.RTCamera;
import com.bravador.RTDeviceCmd;
import com.dormenix.other.SharedPreferenceUtils;
import com.drasatix.Const;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test rig: the camera stand-in on loopback with a fresh card folder, the app pointed at it. */
class Camera {
    /**
     * The card folder of the current test, replaced on every start().
     */
    static File card;

    static void start() throws Exception {
        // a reply an earlier test left in flight stalls the bus's main-thread poster (the looper it
        // posted to was reset); each test gets a fresh default bus
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // A port already set from outside is kept; only when none is set does it become 0.
        if (System.getProperty("rt.camera.port") == null) System.setProperty("rt.camera.port", "0");
        card = Files.createTempDirectory("card").toFile();
        RTCamera.start(card);
        Application app = RuntimeEnvironment.getApplication();
        // Both the saved IP and Const.sonix_ip point at loopback.
        SharedPreferenceUtils.setIP(app, "127.0.0.1");
        Const.sonix_ip = "127.0.0.1";
        UFOService service = Robolectric.buildService(UFOService.class).create().get();
        // Binding to UFOService returns this one instance, so the screens reach the service
        // created here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UFOService.class), service.onBind(null));
        // start() returns only once the command connection reports connected, or it fails after
        // about 6 s.
        waitFor(RTDeviceCmd::checkConnectState);
    }

    /** Opens a settings screen as the user does, from its row in the settings menu. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen, int row) {
        RtSettingActivity menu = Robolectric.setupActivity(RtSettingActivity.class);
        menu.findViewById(row).performClick();
        // The intent the menu started is reused, so the screen gets the same extras the menu
        // sends.
        return Robolectric.buildActivity(screen, shadowOf(menu).getNextStartedActivity()).setup();
    }

    /** Runs the main looper (and its clock) until done, for at most about 6 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of a 30 ms sleep plus 30 ms of looper clock, about 6 s of each. The
        // sleep gives background threads time to run.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
        // Checked once more after the loop, so a condition that never holds fails the test.
        assertTrue(done.getAsBoolean());
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
