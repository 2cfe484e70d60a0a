package com.dormenix.ui.fileui;

import static com.dormenix.ui.fileui.RtCardRig.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Environment;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bravador.RTCamera;
import com.bravador.RTCard;
import com.drasatix.Const;
import com.rt_ufo_together.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class RtFileSDVideoActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Temporary folder standing for the camera's card; tests add or delete files under its video
     * directory to change what the screen lists.
     */
    File card;
    ActivityController<RtFileSDVideoActivity> screen;

    @Before
    public void setUp() throws Exception {
        card = tmp.newFolder("card");
        RtCardRig.mp4(new File(card, "video/MOV_0001.mp4"), 25);
        RtCardRig.mp4(new File(card, "video/MOV_0002.mp4"), 50);
        RtCardRig.camera(card);
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        // RTCard.listForm is static, so without this reset the "items" form set in the first test
        // would carry into every later test in the same run.
        RTCard.listForm = "file";
    }

    RtFileSDVideoActivity open() {
        if (screen != null) screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(RtFileSDVideoActivity.class).setup();
        return screen.get();
    }

    @Test
    public void listsTheCardInBothReplyFormsAndShowsThumbnails() throws Exception {
        RtFileSDVideoActivity a = open();
        waitFor(() -> a.rtMyAdapter.getCount() == 2);
        assertEquals(Arrays.asList("MOV_0001.mp4", "MOV_0002.mp4"), a.rtMyAdapter.getList());
        File thumb = new File(Const.PHONE_RECORD_THUMBNAIL_PATH, "MOV_0002.jpg");
        waitFor(thumb::exists);
        // The saved thumbnail is 160 pixels wide; the next wait checks that the grid cell shows an
        // image of that width too.
        assertEquals(160, ImageIO.read(thumb).getWidth());
        waitFor(() -> RtCardRig.shownWidth(a.rtMyAdapter.getView(1, null, a.rtGridView)) == 160);

        // Switches the camera to its other list reply form and removes one video, so the fresh
        // screen must read the new form and list only MOV_0002.mp4.
        RTCard.listForm = "items";
        new File(card, "video/MOV_0001.mp4").delete();
        RtFileSDVideoActivity b = open();
        waitFor(() -> b.rtMyAdapter.getCount() == 1);
        assertEquals("MOV_0002.mp4", b.rtMyAdapter.getList().get(0));
    }

    @Test
    public void anAvisThumbnailIsTakenAsAThumbnailAndTheNextOnesFollow() throws Exception {
        RtCardRig.mp4(new File(card, "video/MOV_0000.avi"), 25);
        RtFileSDVideoActivity a = open();
        waitFor(() -> a.rtMyAdapter.getCount() == 3);
        // Position 2 is waited on first, then the .avi's own position, which is found by name so
        // the test does not depend on where it sorts.
        waitFor(() -> RtCardRig.shownWidth(a.rtMyAdapter.getView(2, null, a.rtGridView)) == 160);
        assertEquals(160, ImageIO.read(new File(Const.PHONE_RECORD_THUMBNAIL_PATH, "MOV_0000.jpg")).getWidth());
        int avi = a.rtMyAdapter.getList().indexOf("MOV_0000.avi"); // the grid shows its thumbnail too
        waitFor(() -> RtCardRig.shownWidth(a.rtMyAdapter.getView(avi, null, a.rtGridView)) == 160);
        assertNull(ShadowDialog.getLatestDialog()); // no "downloaded" dialog
    }

    @Test
    public void aThumbnailTheCameraCannotGiveHoldsUpNoOther() throws Exception {
        RtFileSDVideoActivity a = open();
        waitFor(() -> a.rtMyAdapter.getCount() == 2);
        // The first video is deleted after listing, so its thumbnail request cannot succeed; the
        // wait on position 1 shows MOV_0002's thumbnail still arrives.
        new File(card, "video/MOV_0001.mp4").delete(); // gone before its thumbnail is asked for
        waitFor(() -> RtCardRig.shownWidth(a.rtMyAdapter.getView(1, null, a.rtGridView)) == 160);
    }

    /** Waits for the list and its thumbnails, then presses a button of the file's dialog. */
    RtFileSDVideoActivity press(int item, int button) throws Exception {
        RtFileSDVideoActivity a = open();
        // If the list already holds both files, its change was signalled before this observer was
        // registered, so it is counted here as 1.
        int[] changes = {a.rtMyAdapter.getCount() == 2 ? 1 : 0}; // the list may be in already
        a.rtMyAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // 3 is one list change plus one for each of the two thumbnails.
        waitFor(() -> changes[0] == 3); // the list, then each thumbnail
        shadowOf(a.rtGridView).performItemClick(item);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        return a;
    }

    @Test
    public void downloadsAVideoIntoThePhonesFolder() throws Exception {
        // Registers 1<<20 blocks with 1<<19 free and available on the data directory, so a
        // free-space query on it reports half the volume free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        // Item 0 is MOV_0001.mp4; the negative button of its dialog starts the download.
        press(0, DialogInterface.BUTTON_NEGATIVE);
        String success = RtCardRig.app().getString(R.string.rt_download_success);
        // The latest dialog may be missing or still carry another title while the copy runs, so
        // both cases count as not done yet.
        waitFor(() -> {
            TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
            return title != null && success.equals(title.getText().toString());
        });
        // The copy must match the card file byte for byte, and a thumbnail must also land in the
        // thumbnail path for downloads from the card.
        assertArrayEquals(Files.readAllBytes(new File(card, "video/MOV_0001.mp4").toPath()),
                Files.readAllBytes(new File(Const.PHONE_RECORD_PATH, "MOV_0001.mp4").toPath()));
        assertTrue(new File(Const.PHONE_RECORD_DOWNSD_THUMBNAIL_PATH, "MOV_0001.jpg").exists());
    }

    @Test
    public void deletesAVideoFromTheCard() throws Exception {
        // Item 1 is MOV_0002.mp4; the neutral button of its dialog deletes it from the card.
        RtFileSDVideoActivity a = press(1, DialogInterface.BUTTON_NEUTRAL);
        waitFor(() -> a.rtMyAdapter.getCount() == 1);
        assertFalse(new File(card, "video/MOV_0002.mp4").exists());
        assertEquals(RtCardRig.app().getString(R.string.rt_delete_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyCardAndNoCardEachSayTheirMessage() throws Exception {
        new File(card, "video/MOV_0001.mp4").delete();
        new File(card, "video/MOV_0002.mp4").delete();
        open();
        waitFor(() -> RtCardRig.app().getString(R.string.rt_nodata).equals(ShadowToast.getTextOfLatestToast()));
        // With no card on the camera, the screen must toast the insert-card message and leave the
        // list empty.
        RTCamera.sdCard = null;
        RtFileSDVideoActivity a = open();
        waitFor(() -> RtCardRig.app().getString(R.string.please_input_sdcard).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, a.rtMyAdapter.getCount());
    }
}
