/*
 * Tests the phone photo screen against real JPEG files written into the app's snapshot folder.
 * setUp writes two photos of different widths and backdates one so the other counts as newest. It
 * then waits until the grid lists both. Each test then opens the viewer, shares, saves to the
 * gallery or deletes. The actions go through the long-press dialog that option drives. Only some
 * tests build the viewer, so tearDown destroys it only when it was set.
 */
package com.dormenix.ui.fileui;

import static com.dormenix.ui.fileui.RtCardRig.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.drasatix.Const;
import com.rt_ufo_together.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RtFilePhoneImageActivityTest {
    /**
     * The two photos setUp writes; their widths (320 and 640) let a test tell which one a view
     * shows.
     */
    File older, newer;
    ActivityController<RtFilePhoneImageActivity> screen;
    ActivityController<RtFilePhoneImageShowAcitivty> viewer;

    @Before
    public void setUp() throws Exception {
        RtCardRig.phoneFolders();
        older = RtCardRig.jpeg(new File(Const.PHONE_SNAPSHOT_PATH, "IMG0001.jpg"), 320, 240);
        newer = RtCardRig.jpeg(new File(Const.PHONE_SNAPSHOT_PATH, "20250101120000.jpg"), 640, 480);
        // A modification time of 1,000,000 ms after the epoch puts this file far in the past, so
        // the 640-wide photo lists first whatever order the files were written in.
        older.setLastModified(1000000);
        screen = Robolectric.buildActivity(RtFilePhoneImageActivity.class).setup();
        // The grid fills after setup returns, so the main looper is run until its adapter counts
        // both photos.
        waitFor(() -> screen.get().rtMyAdapter.getCount() == 2);
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        // viewer stays null in the tests that never open it.
        if (viewer != null) viewer.pause().stop().destroy();
    }

    /** Long-presses a photo and presses one of the share / save / delete entries. */
    void option(int item, int entry) {
        RtFilePhoneImageActivity a = screen.get();
        // Calls the grid's long-click listener directly, with a null view and the index as both
        // position and id; the dialog it opens is then the latest dialog.
        a.rtGridView.getOnItemLongClickListener().onItemLongClick(a.rtGridView, null, item, item);
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
    }

    @Test
    public void listsNewestFirstAndShowsOneFullSize() throws Exception {
        RtFilePhoneImageActivity a = screen.get();
        assertEquals(newer, a.rtMyAdapter.getList().get(0));
        assertEquals(Const.PHONE_SNAPSHOT_PATH, a.rtTvFolder.getText().toString());
        // Position 0 is the newest, 640-wide photo, so the viewer must open on page 1 of 2.
        shadowOf(a.rtGridView).performItemClick(0);
        // The viewer is built from the exact intent the grid started, so it sees whatever extras
        // the grid put in.
        viewer = Robolectric.buildActivity(RtFilePhoneImageShowAcitivty.class, shadowOf(a).getNextStartedActivity()).setup();
        RtFilePhoneImageShowAcitivty v = viewer.get();
        assertEquals("1/2", v.localNumPageTv.getText().toString());
        assertEquals("20250101120000.jpg", v.localFilenameTv.getText().toString());
        // The bitmap loads after setup; waiting for width 640 shows that the full photo is
        // displayed.
        waitFor(() -> RtCardRig.shownWidth(v.localViewPager.getChildAt(0)) == 640);
    }

    @Test
    public void sharesAndSavesAPhotoToTheGallery() throws Exception {
        // Position 1 is the older, 320-wide photo. Sharing starts a chooser whose wrapped intent
        // carries the file's content URI in EXTRA_STREAM.
        option(1, R.id.custom_dialog_share);
        Intent send = shadowOf(screen.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.belveza.yeeplane.android7.fileprovider", shared.getAuthority());
        // The URI path is the provider root's name followed by the file's path under the folders
        // phoneFolders set.
        assertEquals("/rt_files/RuntopUFO/phone_snapshot/IMG0001.jpg", shared.getPath());

        ByteArrayOutputStream gallery = new ByteArrayOutputStream(); // the gallery's first row's file
        // The first row the save inserts into the image store gets id 1, so the bytes written to
        // that row's URI are caught in gallery.
        shadowOf(RtCardRig.app().getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery);
        option(1, R.id.custom_dialog_download_to_album);
        // The gallery copy must match the original file byte for byte.
        assertArrayEquals(Files.readAllBytes(older.toPath()), gallery.toByteArray());
        try (Cursor row = RtCardRig.app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            row.moveToFirst();
            assertEquals("IMG0001.jpg", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
        }
        // The toast wraps the gallery subfolder from phoneFolders, with _image added, between the
        // two string resources.
        assertEquals(RtCardRig.app().getString(R.string.rt_save_picture_to) + "DCIM/RuntopUFO/RuntopUFO_image"
                + RtCardRig.app().getString(R.string.rt_folder), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletesAPhoto() {
        option(1, R.id.custom_dialog_delete);
        // Delete removes the file itself, and the grid drops to one entry right away, with no
        // wait.
        assertFalse(older.exists());
        assertEquals(1, screen.get().rtMyAdapter.getCount());
    }

    @Test
    public void deletesThePressedPhotoAfterTheListReloads() throws Exception {
        RtFilePhoneImageActivity a = screen.get();
        // The dialog is opened for position 1, the older photo, before the list changes.
        a.rtGridView.getOnItemLongClickListener().onItemLongClick(a.rtGridView, null, 1, 1); // older
        // Stopping, adding a third, newest photo and restarting reloads the list. Position 1 then
        // holds the 640-wide photo instead of the one pressed.
        screen.stop();
        RtCardRig.jpeg(new File(Const.PHONE_SNAPSHOT_PATH, "20250102120000.jpg"), 160, 120);
        screen.restart().resume();
        waitFor(() -> a.rtMyAdapter.getCount() == 3);
        // The dialog opened before the reload must delete the file it was opened for, not whatever
        // sits at position 1 now.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_delete).performClick();
        assertFalse(older.exists());
        assertTrue(newer.exists());
    }
}
