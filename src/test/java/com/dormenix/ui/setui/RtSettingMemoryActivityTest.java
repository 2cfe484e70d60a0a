package com.dormenix.ui.setui;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.bravador.RTCameraSettings;
import com.rt_ufo_together.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class RtSettingMemoryActivityTest {

    @Test
    public void showsCardSpaceFromTheCardFolderAndFormatEmptiesIt() throws Exception {
        Camera.start();
        // 8L << 30 is 8 GiB; with the 2 GiB file below, the screen should show 8.00 GB total and
        // 6.00 GB remaining.
        RTCameraSettings.cardCapacity = 8L << 30;
        new File(Camera.card, "video").mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(new File(Camera.card, "video/REC00001.mp4"), "rw")) {
            f.setLength(2L << 30); // sparse: takes 2 GB of the card, not of this disk
        }
        ActivityController<RtSettingMemoryActivity> c = Camera.open(RtSettingMemoryActivity.class, R.id.rt_set_memory);
        RtSettingMemoryActivity a = c.get();
        Camera.waitFor(() -> a.tvSpace.getText().length() > 0);
        assertEquals("8.00 GB", a.tvSpace.getText().toString());
        assertEquals("6.00 GB", a.tvShengyu.getText().toString());

        a.btnFormat.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Camera.waitFor(() -> a.tvShengyu.getText().toString().equals("8.00 GB"));
        assertEquals(0, Camera.card.list().length);
        c.destroy();
    }
}
