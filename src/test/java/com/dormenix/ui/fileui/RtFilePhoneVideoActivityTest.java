/*
 * Tests the phone video screen, its player and its share, save and delete actions against MP4
 * files written the way the camera records them. setUp writes a 50-frame video with a matching
 * thumbnail and a 25-frame video. It backdates the first so the second lists first, then waits
 * until both are listed. Tests that build the player call RtCardRig.camera first, because the
 * player binds UFOService. option opens the long-press dialog and presses one of its entries.
 */
package com.dormenix.ui.fileui;

import static com.dormenix.ui.fileui.RtCardRig.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.bravador.RTNativeCallBack;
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
public class RtFilePhoneVideoActivityTest {
    File downloaded, recorded;
    ActivityController<RtFilePhoneVideoActivity> screen;
    ActivityController<RtFilePhoneVideoPlayActivity> player;

    @Before
    public void setUp() throws Exception {
        RtCardRig.phoneFolders();
        // At 25 frames a second, 50 frames make a 2-second video, the length the player test
        // checks for.
        downloaded = RtCardRig.mp4(new File(Const.PHONE_RECORD_PATH, "MOV_0001.mp4"), 50);
        // A thumbnail with the video's base name in the downloaded-video thumbnail folder;
        // deleting the video must remove it too.
        RtCardRig.jpeg(new File(Const.PHONE_RECORD_DOWNSD_THUMBNAIL_PATH, "MOV_0001.jpg"), 160, 90);
        recorded = RtCardRig.mp4(new File(Const.PHONE_RECORD_PATH, "20250101120000.mp4"), 25);
        // Backdating this file to 1,000,000 ms after the epoch makes the 25-frame video the
        // newest, so it takes position 0.
        downloaded.setLastModified(1000000);
        screen = Robolectric.buildActivity(RtFilePhoneVideoActivity.class).setup();
        waitFor(() -> screen.get().rtMyAdapter.getCount() == 2);
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        if (player != null) player.pause().stop().destroy();
    }

    /** Long-presses a video and presses one of the share / save / delete entries. */
    void option(int item, int entry) {
        RtFilePhoneVideoActivity a = screen.get();
        a.rtGridView.getOnItemLongClickListener().onItemLongClick(a.rtGridView, null, item, item);
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
    }

    @Test
    public void listsNewestFirstAndPlaysOne() throws Exception {
        // With a null card the camera serves no files; it is started only so the player has a
        // service to bind.
        RtCardRig.camera(null); // the player binds UFOService
        RtFilePhoneVideoActivity a = screen.get();
        assertEquals(recorded, a.rtMyAdapter.getList().get(0));
        assertEquals(Const.PHONE_RECORD_PATH, a.rtTvFolder.getText().toString());
        // Position 1 is the 50-frame video. Tapping it opens a dialog whose positive button starts
        // the player.
        shadowOf(a.rtGridView).performItemClick(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button so that the activity start is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = shadowOf(a).getNextStartedActivity();
        // The player is handed the video by absolute path in the filename extra.
        assertEquals(downloaded.getAbsolutePath(), play.getStringExtra("filename"));

        player = Robolectric.buildActivity(RtFilePhoneVideoPlayActivity.class, play).setup();
        RtFilePhoneVideoPlayActivity p = player.get();
        // the system player can't read the camera's MP4, so the screen plays it through RTVideoSD
        shadowOf(p.videoView).getOnErrorListener().onError(null, 1, 0);
        // 50 frames ÷ 25 a second = 2 s, shown as 00:00:02, and the seek bar's maximum of 2 counts
        // whole seconds.
        waitFor(() -> "00:00:02".equals(p.tvTotalTime.getText().toString()));
        assertEquals(2, p.sbVideo.getMax());
    }

    @Test
    public void saysSoWhenThePlayerCannotOpenAVideo() throws Exception {
        RtCardRig.camera(null);
        player = Robolectric.buildActivity(RtFilePhoneVideoPlayActivity.class,
                new Intent(RtCardRig.app(), RtFilePhoneVideoPlayActivity.class).putExtra("filename", downloaded.getAbsolutePath())).setup();
        RtFilePhoneVideoPlayActivity p = player.get();
        // The system player's error sends playback to the fallback path, which is where an open
        // failure can be reported.
        shadowOf(p.videoView).getOnErrorListener().onError(null, 1, 0);
        // Reports an open failure through the native callback with an empty name. The screen must
        // answer with the matching toast and hide its progress bar.
        RTNativeCallBack.getInstance(p).CallBack_Notify("", RTNativeCallBack.JNI_NOTIFY_RTSP_OPEN_FAILE);
        assertEquals(RtCardRig.app().getString(R.string.rt_rtsp_open_faile), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, p.progressBar.getVisibility());
    }

    @Test
    public void sharesAndSavesAVideoToTheGallery() throws Exception {
        // Position 1 is the older, 50-frame video; its content URI arrives inside the chooser's
        // wrapped intent.
        option(1, R.id.custom_dialog_share);
        Intent send = shadowOf(screen.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.belveza.yeeplane.android7.fileprovider", shared.getAuthority());
        assertEquals("/rt_files/RuntopUFO/phone_record/MOV_0001.mp4", shared.getPath());

        ByteArrayOutputStream gallery = new ByteArrayOutputStream(); // the gallery's first row's file
        // The first row inserted into the video store gets id 1, so the copy written to that row's
        // URI is caught in gallery.
        shadowOf(RtCardRig.app().getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), gallery);
        option(1, R.id.custom_dialog_download_to_album);
        assertArrayEquals(Files.readAllBytes(downloaded.toPath()), gallery.toByteArray());
        try (Cursor row = RtCardRig.app().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            row.moveToFirst();
            assertEquals("MOV_0001.mp4", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
        }
        // As with photos, the toast wraps the gallery subfolder with _video added between the two
        // string resources.
        assertEquals(RtCardRig.app().getString(R.string.rt_save_video_to) + "DCIM/RuntopUFO/RuntopUFO_video"
                + RtCardRig.app().getString(R.string.rt_folder), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletesAVideoAndTheThumbnailItCameWith() {
        // Deleting position 1 removes the 50-frame video, and the grid drops to one entry at once.
        option(1, R.id.custom_dialog_delete);
        assertFalse(downloaded.exists());
        // The thumbnail with the same base name must go too, or stale thumbnails would pile up in
        // that folder.
        assertFalse(new File(Const.PHONE_RECORD_DOWNSD_THUMBNAIL_PATH, "MOV_0001.jpg").exists());
        assertEquals(1, screen.get().rtMyAdapter.getCount());
    }
}
