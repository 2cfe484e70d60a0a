package com.belveza.yeeplane.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belveza.yeeplane.R;
import com.belveza.yeeplane.activity.fpvHT.ControlActivity;
import com.belveza.yeeplane.activity.fpvHT.common.GlobalSettings;
import com.belveza.yeeplane.utils.SaveData;
import com.dormenix.ui.fileui.RtCardRig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private final File card;

    /**
     * JUnit makes a new instance for each test, so every test gets its own empty card folder.
     */
    public SettingActivityTest() throws Exception {
        card = Files.createTempDirectory("card").toFile();
    }

    /** The rt camera's stand-in with a card, the app pointed at it, and UFOService bound. */
    @Before
    public void camera() throws Exception {
        RtCardRig.camera(card);
    }

    private static SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class, new Intent().putExtra("FH", false)).setup().get();
    }

    @Test
    public void onThePlanesSubnetSettingsGoToGlobalSettingsAndRightHandPicksTheFlightLayout() throws Exception {
        HomeActivityTest.wifi("192.168.51.20");
        SettingActivity settings = open();
        // Read first because the click toggles whatever value earlier tests left behind.
        boolean ring = GlobalSettings.isRingtoneOn();
        settings.findViewById(R.id.ll_ring).performClick();
        settings.findViewById(R.id.ll_right_hand).performClick();
        settings.findViewById(R.id.ll_save).performClick();
        assertEquals(!ring, GlobalSettings.isRingtoneOn());
        assertTrue(GlobalSettings.isRightHandMode());
        assertFalse(GlobalSettings.isAutoSave());
        assertFalse(SaveData.getRightHand());

        // create() alone is enough here: the layout params are checked right after it, and the
        // screen is destroyed without ever being resumed.
        ActivityController<ControlActivity> flight = Robolectric.buildActivity(ControlActivity.class).create();
        RelativeLayout.LayoutParams throttle = (RelativeLayout.LayoutParams)
                flight.get().findViewById(R.id.throttle_panel_holder).getLayoutParams();
        // A rule that is set holds RelativeLayout.TRUE and an unset one holds 0, so a non-zero
        // value means the throttle panel sits on the right.
        assertNotEquals(0, throttle.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
        flight.destroy();
    }

    @Test
    public void elsewhereSettingsGoToSaveDataAndResetCentresTheTrims() throws Exception {
        HomeActivityTest.wifi("192.168.99.2");
        // Moved off its reset value first, so the reset can be seen setting it back to 24.
        SaveData.setCsbhLR(3);
        SettingActivity settings = open();
        settings.findViewById(R.id.ll_height).performClick();
        settings.findViewById(R.id.ll_right_hand).performClick();
        settings.findViewById(R.id.ll_720p).performClick();
        settings.findViewById(R.id.ll_reset).performClick();
        // A freshly opened screen, so the switch shows the stored value and not just the state of
        // the clicked view.
        assertFalse(((Switch) open().findViewById(R.id.swc_720p)).isChecked());
        assertTrue(SaveData.getSupportHeight());
        assertTrue(SaveData.getRightHand());
        assertFalse(GlobalSettings.isRightHandMode());
        assertEquals(24, SaveData.getCsbhLR());
        assertEquals(30, SaveData.getSpeed());
    }

    @Test
    public void cardSpaceAndFormatGoThroughUFOServiceToTheCamera() throws Exception {
        // setLength makes a 2 GiB file without writing data (2L << 30 = 2147483648 bytes); with
        // the 8.00 GB total the test expects, 6.00 GB remain free.
        try (RandomAccessFile video = new RandomAccessFile(new File(card, "v.mp4"), "rw")) {
            video.setLength(2L << 30);
        }

        SettingActivity settings = open();
        TextView info = settings.findViewById(R.id.tv_tfInfo);
        // The card figures come from the camera through UFOService, so the text changes later and
        // has to be polled.
        waitFor(() -> info.getText().toString().equals("6.00 GB/8.00 GB"));
        settings.findViewById(R.id.tf_format).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the dialog's OK the card is formatted: all of its space is free and the folder is
        // empty.
        waitFor(() -> info.getText().toString().equals("8.00 GB/8.00 GB"));
        assertEquals(0, card.list().length);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 300 turns of 20 ms real sleep plus 20 ms of looper time, about 6 s; the final
        // assert turns a timeout into a failure.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }
}
