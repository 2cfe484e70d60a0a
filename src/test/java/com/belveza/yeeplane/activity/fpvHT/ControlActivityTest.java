/*
 * Each test runs ControlActivity in Robolectric against a PlaneStandIn over UDP, with both ports
 * chosen fresh in setUp and passed on through the fpvht.port and fpvht.localPort properties.
 * connect starts the plane, opens the screen and waits until the plane reports its camera on;
 * await polls a condition while the main looper runs and real time passes for the app's network
 * threads. The control tests check single bytes and bits of the latest control frame the plane
 * received.
 */
package com.belveza.yeeplane.activity.fpvHT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.belveza.yeeplane.R;
import com.belveza.yeeplane.activity.FileMediaPickActivity;
import com.belveza.yeeplane.activity.fpvHT.common.FrameBufferPool;
import com.belveza.yeeplane.activity.fpvHT.common.VideoController;
import com.belveza.yeeplane.activity.fpvHT.util.FileUtil;
import com.drasatix.Const;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import fpvht.PlaneStandIn;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class ControlActivityTest {
    private PlaneStandIn plane;
    private ActivityController<ControlActivity> controller;
    private ControlActivity activity;

    @Before
    public void setUp() throws Exception {
        // Binding to port 0 lets the system pick a free port; the socket is closed again so the
        // app can bind that number.
        try (DatagramSocket free = new DatagramSocket()) {
            System.setProperty("fpvht.localPort", "" + free.getLocalPort());
        }
        // Port 0 is passed for the plane's own side, and the port it ends up with is read back
        // with port() and published for the app.
        plane = new PlaneStandIn(0, Integer.getInteger("fpvht.localPort"), 15, "HT-FPV-STANDIN-1.0");
        System.setProperty("fpvht.port", "" + plane.port());
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        plane.stop();
    }

    private void open() {
        controller = Robolectric.buildActivity(ControlActivity.class).setup();
        activity = controller.get();
    }

    private void connect() {
        plane.start();
        open();
        await(plane::isCameraOn);
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Ten seconds of real time at most; each turn runs the looper tasks already due,
            // without moving the clock, then sleeps 10 ms.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            realSleep(10);
        }
    }

    private static void realSleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private boolean waitingShown() {
        // The waiting indicator is a popup window, found by the name given to its window root.
        return Arrays.stream(WindowManagerGlobal.getInstance().getViewRootNames()).anyMatch(n -> n.startsWith("PopupWindow"));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void connectShowsTheVersionOnLongPressAndNoPlaneSaysItCouldNotConnect() throws Exception {
        plane.stop();
        open();
        assertTrue(waitingShown());
        // Five seconds of looper clock run out the connect timeout at once, so the toast shows and
        // the popup goes away without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Could not connect to the device", ShadowToast.getTextOfLatestToast());
        assertFalse(waitingShown());
        controller.pause().stop().destroy();

        // A new PlaneStandIn on the same two ports, so the second screen, which reads the same
        // properties, reaches it.
        plane = new PlaneStandIn(Integer.getInteger("fpvht.port"), Integer.getInteger("fpvht.localPort"), 15, "HT-FPV-STANDIN-1.0");
        connect();
        await(() -> !waitingShown());
        activity.findViewById(R.id.fpv_info).performLongClick();
        assertEquals("Ver: HT-FPV-STANDIN-1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim());
    }

    /** Moves a stick to (dx, dy) of its reach from the centre, as a finger would. */
    private void stick(int panelId, int action, float dx, float dy) {
        View panel = activity.findViewById(panelId);
        View root = activity.findViewById(R.id.joystick_panel);
        View handle = ((android.view.ViewGroup) panel).getChildAt(0);
        // The reach is half the panel's shorter side less half the handle; e.g. a 300x300 panel
        // with a 100-wide handle gives 100, so dx 1 touches 100 px right of centre and dy -1
        // touches 100 px above it.
        float reach = Math.min(panel.getWidth(), panel.getHeight()) / 2f - handle.getWidth() / 2f;
        float x = root.getLeft() + panel.getLeft() + panel.getWidth() / 2f + dx * reach;
        float y = root.getTop() + panel.getTop() + panel.getHeight() / 2f + dy * reach;
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void awaitFrame(Predicate<byte[]> p) {
        await(() -> plane.controlFrame() != null && p.test(plane.controlFrame()));
    }

    @Test
    public void sticksTrimsSpeedHeadlessAndButtonsChangeTheControlFrames() {
        connect();
        click(R.id.control_panel_ctrl);
        // Control on with sticks at rest: throttle byte 3 is 0, and bytes 1 and 4 are centred at
        // 128.
        awaitFrame(f -> f[3] == 0 && f[1] == (byte) 128 && f[4] == (byte) 128);

        stick(R.id.throttle_panel_holder, MotionEvent.ACTION_DOWN, 0, -1);
        awaitFrame(f -> f[3] == (byte) 255);
        stick(R.id.direction_panel_holder, MotionEvent.ACTION_DOWN, 1, 0);
        // Full right at the starting speed gives 128 + 127*3/10 = 128 + 38 = 166 in int maths; one
        // speed click raises that to 127*6/10 = 76, so 204, and one roll trim step adds 1, giving
        // 205.
        awaitFrame(f -> (f[1] & 0xFF) == 128 + 127 * 3 / 10);
        click(R.id.speed_ctrl);
        awaitFrame(f -> (f[1] & 0xFF) == 128 + 127 * 6 / 10);
        click(R.id.roll_trim_plus);
        awaitFrame(f -> (f[1] & 0xFF) == 128 + 127 * 6 / 10 + 1);
        click(R.id.yaw_trim_plus);
        // One yaw trim press moves byte 4 from its centre of 128 to 130.
        awaitFrame(f -> (f[4] & 0xFF) == 130);
        click(R.id.headless_ctrl);
        // Byte 5 holds one bit per flag: headless 0x10, takeoff 0x01, land 0x02, stop 0x04 and
        // flip 0x08.
        awaitFrame(f -> (f[5] & 0x10) != 0);

        click(R.id.takeoff);
        awaitFrame(f -> (f[5] & 0x01) != 0);
        click(R.id.land);
        awaitFrame(f -> (f[5] & 0x02) != 0);
        click(R.id.stop);
        awaitFrame(f -> (f[5] & 0x04) != 0);

        // The stick is let go before the flip so the flip is armed with the stick centred; pushing
        // right then sets the flip bit with byte 1 at 0xFF, not at a speed-scaled value.
        stick(R.id.direction_panel_holder, MotionEvent.ACTION_UP, 0, 0);
        click(R.id.flip);
        stick(R.id.direction_panel_holder, MotionEvent.ACTION_DOWN, 1, 0);
        awaitFrame(f -> (f[5] & 0x08) != 0 && f[1] == (byte) 0xFF);
        assertEquals(0, plane.badFrames());
    }

    @Test
    public void liveVideoHidesTheBackgroundAndShowsTheStandInsFrameRate() {
        connect();
        await(() -> activity.findViewById(R.id.bg).getVisibility() == View.INVISIBLE);
        TextView fps = activity.findViewById(R.id.fps);
        // the stand-in sends 15 frames a second, a little less with encoding time
        await(() -> fps.getText().toString().matches("fps: 1[0-5]\\.\\d\\d"));
    }

    @Test
    public void controlFramesGoOnWhenThePanelIsBackOnBeforeTheControlThreadWaits() {
        connect();
        click(R.id.control_panel_ctrl);
        awaitFrame(f -> f[3] == 0);
        // FpvExtrasRig.field reads a private field by name; here it is the control thread inside
        // planeController.
        Thread task = FpvExtrasRig.field(FpvExtrasRig.field(activity, "planeController"), "controlTask");
        // The test holds the control thread's own monitor, so turning control off leaves that
        // thread BLOCKED; switching it on inside this block comes before the thread can wait, and
        // the throttle frame afterwards shows that switch-on was not lost.
        synchronized (task) {
            click(R.id.control_panel_ctrl); // off: the control thread stops at its lock
            await(() -> task.getState() == Thread.State.BLOCKED);
            click(R.id.control_panel_ctrl); // on again before it waits
        }
        stick(R.id.throttle_panel_holder, MotionEvent.ACTION_DOWN, 0, -1);
        awaitFrame(f -> f[3] == (byte) 255);
    }

    @Test
    public void framesWhileVideoIsPausedAndPhotosWhoseNameIsTakenGiveTheirBuffersBack() throws Exception {
        connect();
        VideoController video = FpvExtrasRig.field(FpvExtrasRig.field(activity, "planeController"), "videoController");
        // While video is paused, a frame handed in must be freed at once, which leaves its size at
        // 0.
        video.pause();
        FrameBufferPool.FrameBuffer frame = new FrameBufferPool(1, 1).fetch();
        frame.alloc(new byte[]{1, 2, 3}, 0, 3);
        video.onFrameReceived(frame);
        assertEquals(0, frame.size());

        SimpleDateFormat name = new SimpleDateFormat("'PIC_'yyyy-MM-dd_HH-mm-ss'.jpg'", Locale.CHINA);
        List<File> taken = new ArrayList<>();
        // Photos are named by the second, so this second's name and the next two are taken first;
        // only the files created here are kept for deleting, and the finally removes them even on
        // a timeout.
        for (int s = 0; s != 3; s++) { // this second's name and the next two
            File f = new File(FileUtil.PHOTO_PATH, name.format(new Date(System.currentTimeMillis() + 1000 * s)));
            if (f.createNewFile()) taken.add(f);
        }
        FrameBufferPool.FrameBuffer photo = new FrameBufferPool(1, 1).fetch();
        photo.alloc(new byte[]{1, 2, 3}, 0, 3);
        // The buffer's size reaching 0 shows it was given back even though every name the save
        // could use was taken.
        FileUtil.savePhoto(photo, false, null);
        photo.free();
        try {
            await(() -> photo.size() == 0);
        } finally {
            taken.forEach(File::delete);
        }
    }

    private File[] files(String folder, String ext) {
        // listFiles returns null when the folder does not exist; an empty array is returned
        // instead so callers can just count.
        File[] files = new File(folder).listFiles((d, n) -> n.endsWith(ext));
        return files == null ? new File[0] : files;
    }

    @Test
    public void photoAndVideoButtonsAndRemotePressesSaveJpegAndAviWhereTheAlbumLooks() throws Exception {
        connect();
        await(() -> activity.findViewById(R.id.bg).getVisibility() == View.INVISIBLE);
        click(R.id.photo);
        await(() -> files(Const.PHONE_SNAPSHOT_PATH, ".jpg").length == 1);
        await(() -> "Photo saved".equals(ShadowToast.getTextOfLatestToast()));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the JPEG header is read, which is enough to get its width of 640.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(files(Const.PHONE_SNAPSHOT_PATH, ".jpg")[0].getPath(), size);
        assertEquals(640, size.outWidth);

        // A video press from the plane's remote starts recording, which the record time bar shows.
        plane.pressVideo();
        await(() -> activity.findViewById(R.id.record_time_bar).getVisibility() == View.VISIBLE);
        // Real time, so the recording lasts more than a second before the video button stops it.
        realSleep(1100);
        click(R.id.video);
        await(() -> "Video saved".equals(ShadowToast.getTextOfLatestToast()));
        File[] avi = files(Const.PHONE_RECORD_PATH, ".avi");
        assertEquals(1, avi.length);
        // ISO-8859-1 maps each byte to one char, so byte markers can be searched as text: the RIFF
        // and AVI headers, the idx1 index chunk and FF D8, the marker that starts a JPEG.
        String text = new String(Files.readAllBytes(avi[0].toPath()), "ISO-8859-1");
        assertTrue(text.startsWith("RIFF") && text.contains("AVI ") && text.contains("idx1") && text.contains("\u00FF\u00D8"));

        plane.pressPhoto();
        await(() -> files(Const.PHONE_SNAPSHOT_PATH, ".jpg").length == 2);
    }

    @Test
    public void albumOpensTheMediaPicker() {
        // No plane is needed, because the album opens the picker whatever the connection state.
        open();
        click(R.id.album);
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileMediaPickActivity.class.getName(), album.getComponent().getClassName());
    }
}
