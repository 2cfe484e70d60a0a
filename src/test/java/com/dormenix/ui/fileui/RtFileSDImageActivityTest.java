/*
 * Tests the card photo screen, its preview and thumbnail fetching against the loopback camera that
 * RtCardRig starts on a temporary card folder. The card holds two photos, 320 and 640 wide. open
 * sets the card's reply form, builds the grid and waits until both names are listed. press taps a
 * cell and one button of the dialog it opens, then runs the looper. tearDown puts RTCard.listForm
 * back to file, because that field is static and would carry over into later tests.
 */
package com.dormenix.ui.fileui;

import static com.dormenix.ui.fileui.RtCardRig.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bravador.RTCamera;
import com.bravador.RTCard;
import com.bravador.RTDeviceCmd;
import com.dormenix.adapter.RtFileSDImageAdapter;
import com.drasatix.Const;
import com.sun.net.httpserver.HttpServer;
import com.rt_ufo_together.R;

import org.greenrobot.eventbus.EventBus;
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
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RtFileSDImageActivityTest {
    /**
     * Each test gets its own empty folder, so card files changed by one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File card;
    ActivityController<RtFileSDImageActivity> screen;
    ActivityController<RtFileSDImageShowActivity> show;

    @Before
    public void setUp() throws Exception {
        card = tmp.newFolder("card");
        RtCardRig.jpeg(new File(card, "photo/IMG0001.jpg"), 320, 240);
        RtCardRig.jpeg(new File(card, "photo/IMG0002.jpg"), 640, 480);
        // camera returns only once the app reports a connection, so every test starts with a live
        // link.
        RtCardRig.camera(card);
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        if (show != null) show.pause().stop().destroy();
        // Every test leaves the static list form as file, the form open also uses by default in
        // these tests.
        RTCard.listForm = "file";
    }

    RtFileSDImageActivity open(String form) throws Exception {
        // Chooses which of the two reply forms, file or items, the card uses to answer the list
        // request.
        RTCard.listForm = form;
        screen = Robolectric.buildActivity(RtFileSDImageActivity.class).setup();
        RtFileSDImageActivity a = screen.get();
        waitFor(() -> a.rtMyAdapter.getCount() == 2);
        // Names come back without their photo/ folder, in this order.
        assertEquals(Arrays.asList("IMG0001.jpg", "IMG0002.jpg"), a.rtMyAdapter.getList());
        return a;
    }

    void press(RtFileSDImageActivity a, int item, int button) {
        // Tapping a cell opens an AlertDialog; the button constant picks preview, download or
        // delete.
        shadowOf(a.rtGridView).performItemClick(item);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheCardsPhotosInBothReplyFormsWithThumbnails() throws Exception {
        RtFileSDImageActivity a = open("file");
        // Both photos become 160-wide thumbnails, so width 160 at position 1 means the 640-wide
        // photo's thumbnail arrived.
        waitFor(() -> RtCardRig.shownWidth(a.rtMyAdapter.getView(1, null, a.rtGridView)) == 160);
        screen.pause().stop().destroy();
        // Clearing the thumbnails the first pass saved makes the items pass fetch them from the
        // camera again, not from this folder.
        for (File thumb : new File(Const.PHONE_PIC_THUMBNAIL_PATH).listFiles()) thumb.delete();
        RtFileSDImageActivity b = open("items");
        waitFor(() -> RtCardRig.shownWidth(b.rtMyAdapter.getView(1, null, b.rtGridView)) == 160);
    }

    @Test
    public void aThumbnailTheCameraCannotGiveHoldsUpNoOther() throws Exception {
        RtFileSDImageActivity a = open("file");
        // With IMG0001 deleted, the camera cannot serve its thumbnail. IMG0002's thumbnail at
        // position 1 must still load.
        new File(card, "photo/IMG0001.jpg").delete(); // gone before its thumbnail is asked for
        waitFor(() -> RtCardRig.shownWidth(a.rtMyAdapter.getView(1, null, a.rtGridView)) == 160);
    }

    @Test
    public void aCardStillBeingReadSaysSo() throws Exception {
        RtFileSDImageActivity a = open("file");
        // Backlog 1 on loopback and port 0 for any free port; the reply below names the port this
        // socket actually got.
        try (ServerSocket index = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Bundle reply = new Bundle(); // the camera's index reply, its index served on a port
            reply.putString("socket_msg_type", "socket_msg_receive");
            reply.putString("socket_msg_receive", "{\"type\":\"getindexfile_res\",\"status\":" + 0x10e00
                    + ",\"sdisfull\":0,\"seed\":0,\"port\":" + index.getLocalPort() + "}");
            // Posting to the default bus delivers the Bundle as if it had come in from the
            // camera's socket.
            EventBus.getDefault().post(reply);
            byte[] text = "error: sd card is reading\n".getBytes();
            try (Socket s = index.accept(); DataOutputStream out = new DataOutputStream(s.getOutputStream())) {
                // The index is sent as a 4-byte big-endian length, which is what writeInt writes,
                // followed by the text.
                out.writeInt(text.length);
                out.write(text);
            }
        }
        // The error line in the index must surface as the card-still-reading toast.
        waitFor(() -> a.getString(R.string.sdcard_is_reading).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void showsAPhotoListedAsALink() throws Exception {
        // 123 is a width no other picture here has, so a 123-wide cell proves this image was
        // fetched and shown.
        byte[] jpeg = Files.readAllBytes(RtCardRig.jpeg(tmp.newFile("linked.jpg"), 123, 45).toPath());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with the same JPEG, so the request path in the list entry does not
        // matter.
        server.createContext("/", x -> {
            x.sendResponseHeaders(200, jpeg.length);
            x.getResponseBody().write(jpeg);
            x.close();
        });
        server.start();
        RtFileSDImageAdapter adapter = new RtFileSDImageAdapter(RtCardRig.app());
        // An entry that is a URL: the cell's title must show only the last path segment, and the
        // image is fetched over HTTP.
        adapter.setFileArrayList(new ArrayList<>(Arrays.asList("http://127.0.0.1:" + server.getAddress().getPort() + "/photo/IMG0009.jpg")));
        View cell = adapter.getView(0, null, null);
        try {
            assertEquals("IMG0009.jpg", ((TextView) cell.findViewById(R.id.rt_tv_title)).getText().toString());
            waitFor(() -> RtCardRig.shownWidth(cell) == 123);
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void previewsAPhoto() throws Exception {
        RtFileSDImageActivity a = open("file");
        // The thumbnail has to be in place before the preview starts.
        waitFor(() -> RtCardRig.shownWidth(a.rtMyAdapter.getView(1, null, a.rtGridView)) == 160); // the grid's thumbnail
        press(a, 1, DialogInterface.BUTTON_POSITIVE);
        Intent preview = shadowOf(a).getNextStartedActivity();
        // Pausing and stopping the grid mimics it sitting under the preview.
        screen.pause().stop(); // under the preview
        show = Robolectric.buildActivity(RtFileSDImageShowActivity.class, preview).setup();
        RtFileSDImageShowActivity s = show.get();
        // Position 1 of 2, so the page counter reads 2/2.
        assertEquals("2/2", s.localNumPageTv.getText().toString());
        assertEquals("IMG0002.jpg", s.localFilenameTv.getText().toString());
        // The preview stores the full photo under its card path in the thumbnail folder. Equal
        // length with the card's file means the download finished.
        File shown = new File(Const.PHONE_PIC_THUMBNAIL_PATH, "photo/IMG0002.jpg");
        waitFor(() -> shown.length() == new File(card, "photo/IMG0002.jpg").length());
        // The page may sit in any pager child, so each child is checked for the 640-wide bitmap.
        waitFor(() -> {
            for (int i = 0; i < s.localViewPager.getChildCount(); i++) {
                if (RtCardRig.shownWidth(s.localViewPager.getChildAt(i)) == 640) return true;
            }
            return false;
        });
    }

    @Test
    public void aPreviewClosedAtOnceAsksForNoPhoto() {
        Intent preview = new Intent(RtCardRig.app(), RtFileSDImageShowActivity.class)
                .putExtra("list", new ArrayList<>(Arrays.asList("IMG0001.jpg", "IMG0002.jpg"))).putExtra("position", 1);
        // Destroyed straight after setup, before the main looper runs anything the preview posted.
        Robolectric.buildActivity(RtFileSDImageShowActivity.class, preview).setup().pause().stop().destroy();
        // One more second of looper time lets any delayed first-photo request fire; the test
        // passes as long as nothing throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // its first photo's turn
    }

    @Test
    public void previewsAtFullSizeWhileTheGridStillListens() throws Exception {
        RtFileSDImageActivity a = open("items");
        // The negative button downloads the photo at position 0 into the phone's snapshot folder.
        press(a, 0, DialogInterface.BUTTON_NEGATIVE); // the grid's last download: IMG0001
        waitFor(() -> new File(Const.PHONE_SNAPSHOT_PATH, "IMG0001.jpg").length() == new File(card, "photo/IMG0001.jpg").length());
        press(a, 1, DialogInterface.BUTTON_POSITIVE);
        // Only pausing, not stopping, keeps the grid receiving camera replies while the preview is
        // open.
        screen.pause(); // the grid stops only once the preview is up
        show = Robolectric.buildActivity(RtFileSDImageShowActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        waitFor(() -> RtCardRig.shownWidth(show.get().localViewPager.getChildAt(0)) == 640);
        File grid = new File(Const.PHONE_PIC_THUMBNAIL_PATH, "IMG0001.jpg"); // the grid's own thumbnail, not the preview's photo
        // If the grid's thumbnail exists, it must still be 160 wide; a larger file there would
        // mean the preview's photo was written over it.
        assertTrue(!grid.exists() || BitmapFactory.decodeFile(grid.getPath()).getWidth() == 160);
    }

    @Test
    public void downloadsAPhotoTheCameraTookToThePhone() throws Exception {
        File taken = new File(card, "photo/IMG0001.jpg"); // becomes a photo the camera takes
        taken.delete();
        // Asks the camera to take a photo; the card folder then holds two files again.
        RTDeviceCmd.TakePicture(1);
        waitFor(() -> new File(card, "photo").list().length == 2);
        // Renames the new file to the deleted name, so the list reads as before but IMG0001 is now
        // a photo the camera took.
        new File(card, "photo").listFiles(f -> !f.getName().equals("IMG0002.jpg"))[0].renameTo(taken);
        RtFileSDImageActivity a = open("items");
        press(a, 0, DialogInterface.BUTTON_NEGATIVE);
        String success = RtCardRig.app().getString(R.string.rt_download_success);
        // Waits for an alert whose title is the download-success string, which shows the whole
        // download finished.
        waitFor(() -> {
            TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
            return title != null && success.equals(title.getText().toString());
        });
        assertArrayEquals(Files.readAllBytes(new File(card, "photo/IMG0001.jpg").toPath()),
                Files.readAllBytes(new File(Const.PHONE_SNAPSHOT_PATH, "IMG0001.jpg").toPath()));
        // The downloaded photo must be as wide as the camera's preview, so the full photo was
        // copied and not a thumbnail.
        assertEquals(RTCamera.previewWidth, BitmapFactory.decodeFile(Const.PHONE_SNAPSHOT_PATH + "/IMG0001.jpg").getWidth());
    }

    @Test
    public void deletesAPhotoFromTheCard() throws Exception {
        RtFileSDImageActivity a = open("items");
        // The neutral button deletes the photo at position 0 on the card.
        press(a, 0, DialogInterface.BUTTON_NEUTRAL);
        // The grid must drop to one entry once the camera confirms the delete.
        waitFor(() -> a.rtMyAdapter.getCount() == 1);
        assertFalse(new File(card, "photo/IMG0001.jpg").exists());
        assertEquals(RtCardRig.app().getString(R.string.rt_delete_success), ShadowToast.getTextOfLatestToast());
    }
}
