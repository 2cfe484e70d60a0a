/*
 * Drives PlayActivity under Robolectric against P2PCameraStandIn, reached over loopback. Before
 * each test, connect() clears the packets the camera has received, resets its flip and builds the
 * activity. It then pumps until the camera with DeviceUtils.deviceId reports status 1 and a frame
 * has been drawn. Tests read the shown picture from OpenGLRender2's static m_yuvUsed buffer, files
 * under ValtaliaPlaneSdk, broadcast intents, and P2PCameraStandIn.received. CameraManager,
 * ImageDrawerManager and the camera's lists are static, so close() must stop the activity and
 * delete the devices before the next test connects.
 */
package com.example.yeelens.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.example.valtalia.network.AudioPlayer;
import com.example.valtalia.network.BufferOut;
import com.example.valtalia.network.CameraItem;
import com.example.valtalia.network.CameraManager;
import com.example.valtalia.network.DeviceUtils;
import com.example.valtalia.network.ImageDrawerManager;
import com.example.valtalia.network.OpenGLDrawer;
import com.example.valtalia.network.OpenGLRender2;
import com.example.valtalia.other.MyVideoDPI;
import com.example.valtalia.other.MyVideoHandler;
import com.example.valtalia.other.NearbyDeviceBean;
import com.example.yeelens.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.khronos.opengles.GL10;

import renvirex.sdk.P2PCameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
    static {
        System.setProperty("p2p.host", "127.0.0.1"); // the camera's fixed addresses lead to its stand-in here
    }

    /**
     * Every GL10 call is answered by a proxy that returns null, so the renderer's GL work does
     * nothing and the tests check its YUV buffer instead of drawn pixels.
     */
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (p, m, a) -> null);
    private ActivityController<PlayActivity> controller;
    private PlayActivity activity;
    private OpenGLRender2 render;

    @Before
    public void connect() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // received and flip are static on P2PCameraStandIn and outlive a test, so they are reset
        // before the activity connects; with flip 0 the sky is on top, as the row checks expect.
        P2PCameraStandIn.received.clear();
        P2PCameraStandIn.flip = 0;
        controller = Robolectric.buildActivity(PlayActivity.class).setup();
        activity = controller.get();
        // Tests read pixels straight away, so setup waits for both status 1 and a drawn frame
        // (shownWidth() > 0).
        waitFor(() -> CameraManager.getCamera(DeviceUtils.deviceId).GetCameraStatus() == 1 && shownWidth() > 0);
    }

    @After
    public void close() {
        // The activity is torn down before the devices are deleted, so its lifecycle callbacks
        // still find its camera.
        controller.pause().stop().destroy();
        DeviceUtils.deleteAllDevice();
    }

    /** Robolectric has no GL thread: this plays its part, drawing the drawer's frames as they come. */
    private void waitFor(BooleanSupplier done) {
        // The limit uses wall-clock time because the camera, decoding and file writing run on real
        // threads, not on the paused main looper.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Slot 0 stays null until the activity adds its camera; a new render gets
            // onSurfaceCreated and onSurfaceChanged once at 640x480 before any onDrawFrame.
            OpenGLDrawer drawer = ImageDrawerManager.Instant().m_ImageDrawer[0];
            if (drawer != null) {
                OpenGLRender2 r = ReflectionHelpers.getField(drawer, "m_render");
                if (r != render) {
                    render = r;
                    r.onSurfaceCreated(GL, null);
                    r.onSurfaceChanged(GL, 640, 480);
                }
                // One frame is drawn each round, so m_yuvUsed and m_nWidthUsed follow the newest
                // frame the drawer has.
                r.onDrawFrame(GL);
            }
            // The condition is checked after drawing, so a condition on the picture sees the frame
            // drawn in the same round.
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    private int shownWidth() {
        // 0 before any render exists; otherwise the width of the last frame drawn.
        return render == null ? 0 : ReflectionHelpers.<Integer>getField(render, "m_nWidthUsed");
    }

    /** Mean luma of one row of the frame on screen. */
    private int rowLuma(int row) {
        // The Y plane comes first, one byte per pixel, so row r starts at r * w: with w = 320, row
        // 10 is bytes 3200 to 3519. & 0xff reads each byte as 0 to 255.
        byte[] yuv = ReflectionHelpers.getStaticField(OpenGLRender2.class, "m_yuvUsed");
        int w = shownWidth(), sum = 0;
        for (int x = 0; x < w; x++) sum += yuv[row * w + x] & 0xff;
        return sum / w;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private static File[] saved(String suffix) {
        File dir = new File(Environment.getExternalStorageDirectory(), "ValtaliaPlaneSdk");
        // listFiles gives null while the folder does not exist, so callers get an empty array and
        // can test length before the first file is written.
        File[] files = dir.listFiles((d, name) -> name.endsWith(suffix));
        return files == null ? new File[0] : files;
    }

    @Test
    public void connectsAndShowsLiveVideo() {
        LinearLayout video = activity.findViewById(R.id.layOutVideo);
        assertTrue(video.getChildAt(0) instanceof OpenGLDrawer);
        // Connecting broadcasts updateState with clientState 1.
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                i.getAction().equals("com.auvilink.updateState") && i.getIntExtra("clientState", -1) == 1));
        // Frames arrive 320 pixels wide.
        assertEquals(320, shownWidth());
        assertTrue(rowLuma(10) > 150);  // sky on top
        assertTrue(rowLuma(230) < 80);  // ground below
        // A copy of the first frame is taken, so the wait below ends only once a frame with other
        // content is shown, which proves the video keeps coming.
        byte[] first = ((byte[]) ReflectionHelpers.getStaticField(OpenGLRender2.class, "m_yuvUsed")).clone();
        waitFor(() -> !Arrays.equals(first, ReflectionHelpers.getStaticField(OpenGLRender2.class, "m_yuvUsed")));
    }

    @Test
    public void snapshotWritesJpeg() throws Exception {
        click(R.id.screen_shot);
        // A file can exist before it has content, so the wait also needs a non-empty file.
        waitFor(() -> saved(".jpg").length == 1 && saved(".jpg")[0].length() > 0);
        byte[] jpeg = Files.readAllBytes(saved(".jpg")[0].toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xff, jpeg[0]);
        assertEquals((byte) 0xd8, jpeg[1]);
    }

    @Test
    public void recordsMp4AndStops() throws Exception {
        Button save = activity.findViewById(R.id.save_video);
        click(R.id.save_video);
        // The first click switches the button to its recording label, and the second switches it
        // back.
        assertEquals("正在录像", save.getText().toString());
        // More than 20000 bytes means frames have been written before the recording is stopped.
        waitFor(() -> saved(".mp4").length > 0 && saved(".mp4")[0].length() > 20000);
        click(R.id.save_video);
        assertEquals("保存录像", save.getText().toString());
        byte[] mp4 = Files.readAllBytes(saved(".mp4")[0].toPath());
        // An MP4 file starts with a 4-byte box size followed by the "ftyp" box type.
        assertEquals("ftyp", new String(mp4, 4, 4));
        // ISO-8859-1 maps each byte to one char, so indexOf gives byte offsets into the file.
        String text = new String(mp4, "ISO-8859-1");
        int stsz = text.indexOf("stsz");
        assertTrue(text.contains("moov") && text.contains("jpeg"));
        // After the "stsz" type come 4 bytes of version and flags and 4 bytes of sample size, so
        // stsz + 12 is the sample count; it must be above 0 for at least one frame to be stored.
        assertTrue(ByteBuffer.wrap(mp4, stsz + 12, 4).getInt() > 0);
    }

    @Test
    public void flipTurnsThePicture() {
        assertTrue(rowLuma(10) > rowLuma(230));
        click(R.id.rev);
        // The flip button's packet carries the single byte 1.
        assertArrayEquals(new byte[]{1}, P2PCameraStandIn.received.get(P2PCameraStandIn.received.size() - 1).data);
        // Once the camera flips, the rows swap: dark ground on top and bright sky below.
        waitFor(() -> rowLuma(10) < 80 && rowLuma(230) > 150);
    }

    @Test
    public void controlButtonsSendControlPackets() {
        click(R.id.show_control);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.control_view).getVisibility());
        // The control view stays shown for 1500 ms, long enough for the repeated 20080 packets to
        // be sent before it is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        click(R.id.show_control);
        // The 3000 ms idle after hiding would let any further packet through, so the expected
        // string also proves sending has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.GONE, activity.findViewById(R.id.control_view).getVisibility());
        // Each packet is written as its msgId followed by its data, in the order received.
        StringBuilder seen = new StringBuilder();
        for (P2PCameraStandIn.Packet p : P2PCameraStandIn.received) {
            seen.append(p.msgId).append(Arrays.toString(p.data)).append(' ');
        }
        assertEquals("20022[1, 0, 0, 0] 20080[11, 11, 11, 11, 11, 11, 11, 11] 20080[11, 11, 11, 11, 11, 11, 11, 11] 20022[0, 0, 0, 0] ",
                seen.toString());
    }

    /** Mean luma of one row of a saved JPEG. */
    private static int jpegRowLuma(File jpeg, int row) throws Exception {
        BufferedImage img = ImageIO.read(jpeg);
        int sum = 0;
        for (int x = 0; x < img.getWidth(); x++) {
            int rgb = img.getRGB(x, row);
            // Each pixel counts as the plain mean of R, G and B: 0x00FF8040 gives (255 + 128 + 64)
            // / 3 = 149.
            sum += ((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff)) / 3;
        }
        return sum / img.getWidth();
    }

    @Test
    public void loginUsesTheCamerasPassword() {
        // The device is deleted and added again so that it logs in with the password "secret".
        DeviceUtils.deleteAllDevice();
        CameraManager.AddCamera(DeviceUtils.deviceId, "admin", "secret", "0", false, "");
        CameraItem camera = CameraManager.getCamera(DeviceUtils.deviceId);
        // Any status other than 0 ends the wait, so a status 1 fails at the assert instead of
        // timing out.
        waitFor(() -> camera.GetCameraStatus() != 0);
        assertEquals(2, camera.GetCameraStatus());  // wrong password
    }

    @Test
    public void cameraCallsWithoutAnIdFailAndASecondStopDoesNothing() {
        int sent = P2PCameraStandIn.received.size();
        // An empty id returns 1 and sends nothing, as the unchanged packet count shows.
        assertEquals(1, CameraManager.SendCameraCMD("", 20016, 100, new byte[]{1}, 1));
        assertEquals(sent, P2PCameraStandIn.received.size());
        // A null id also returns 1 and adds nothing, so only the connected camera is counted.
        assertEquals(1, CameraManager.AddCamera(null, "admin", "admin", "0", false, ""));
        assertEquals(1, CameraManager.GetCameraCount());

        CameraItem camera = CameraManager.getCamera(DeviceUtils.deviceId);
        camera.stop();
        // A second stop on a camera that is already stopped must not throw.
        camera.stop();
        DeviceUtils.deleteAllDevice();
    }

    @Test
    public void everyNearbyDeviceIsBroadcast() {
        // m_msgHandler is private static; message 1009 carries a NearbyDeviceBean as its object.
        Handler handler = ReflectionHelpers.getStaticField(CameraManager.class, "m_msgHandler");
        for (String uid : new String[]{"CAM-A", "CAM-B"}) {
            NearbyDeviceBean bean = new NearbyDeviceBean();
            bean.setDeviceUid(uid);
            bean.setDeviceIp("127.0.0.1");
            handler.sendMessage(Message.obtain(handler, 1009, bean));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Each of the two uids must give its own nearby.device broadcast, so both messages are
        // handled and not merged.
        assertEquals(2, shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .filter(i -> i.getAction().equals("com.auvilink.nearby.device") && i.getStringExtra("nearbyUid").startsWith("CAM-")).count());
    }

    @Test
    public void anEmptyReplayListFreesItsFrame() {
        // the camera answers each command with msgId + 1 and what it was sent: here result 0, no files
        CameraManager.SendCameraCMD(DeviceUtils.deviceId, 2002, 100, new byte[28], 28);
        // Four shorts fill all 8 bytes, leaving m_nPos at 8; the camera sends them back, and the
        // third, 77, becomes the frame rate.
        BufferOut dpi = new BufferOut(8);
        for (short v : new short[]{0, 1, 77, 0}) dpi.SetShortToByteBuffer(v);
        CameraManager.SendCameraCMD(DeviceUtils.deviceId, 2006, 100, dpi.m_pBuffer, dpi.m_nPos);  // read after it
        // The reply to 2006 is handled after the reply to 2002, so a frame rate of 77 shows that
        // the empty 2003 list has been handled as well.
        waitFor(() -> MyVideoDPI.Instant().getResult().frameRate == 77);
        Map<Long, Object> objects = ReflectionHelpers.getStaticField(P2PCameraStandIn.class, "objects");
        // No Frame object for message 2003 may remain in the camera's object map once its reply
        // has been handled.
        assertTrue(objects.values().stream().noneMatch(o -> o.getClass().getSimpleName().equals("Frame")
                && ReflectionHelpers.<Integer>getField(o, "msg") == 2003));
    }

    @Test
    public void drawerSnapshotSavesThePicture() throws Exception {
        // imageShort is called directly on the slot-0 drawer with a folder, a name and an
        // extension, and should save the shown picture and broadcast short.success.
        ImageDrawerManager.Instant().m_ImageDrawer[0].imageShort("/ValtaliaPlaneSdk/", "drawer", ".jpg");
        File jpeg = saved(".jpg")[0];
        assertTrue(jpegRowLuma(jpeg, 10) > 150 && jpegRowLuma(jpeg, 230) < 80);
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> i.getAction().equals("com.auvilink.short.success")));
    }

    @Test
    public void aSecondRendererShows1080pAndSavesItsOwnFrame() throws Exception {
        // A renderer built apart from the drawer, with index 1, is drawn by hand because waitFor
        // only draws the slot-0 drawer's render.
        OpenGLRender2 second = new OpenGLRender2(0, activity, 1);
        second.renderIndex = 1;
        // A 4:2:0 frame takes 1920 * 1080 * 3 / 2 = 3,110,400 bytes: a luma plane at 235, the top
        // of video-range Y, then chroma at the neutral value 128, giving white.
        byte[] white = new byte[1920 * 1080 * 3 / 2];
        Arrays.fill(white, 0, 1920 * 1080, (byte) 235);
        Arrays.fill(white, 1920 * 1080, white.length, (byte) 128);
        second.SetYUV(white, 1920, 1080);
        second.onSurfaceCreated(GL, null);
        second.onSurfaceChanged(GL, 640, 480);
        second.onDrawFrame(GL);
        // The frame keeps its full 1920 width.
        assertEquals(1920, (int) ReflectionHelpers.<Integer>getField(second, "m_nWidthUsed"));
        second.saveImg(DeviceUtils.deviceId);
        // saveImg writes to AuviLink/LastBmp/<device id>; row 1000 lies inside 1080 rows, and luma
        // above 200 shows it saved this white frame, not the camera's.
        File last = new File(Environment.getExternalStorageDirectory(), "AuviLink/LastBmp/" + DeviceUtils.deviceId);
        waitFor(() -> {  // written on a thread of its own
            try {
                return last.length() > 0 && jpegRowLuma(last, 1000) > 200;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void controlStoppedAndStartedAgainSendsAtItsRate() {
        // The view is shown, then hidden and shown again within one idle, then hidden after 2500
        // ms; the test expects exactly four 20080 packets, so a restart must not add a second
        // sender.
        click(R.id.show_control);
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.show_control);
        click(R.id.show_control);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        click(R.id.show_control);
        assertEquals(4, P2PCameraStandIn.received.stream().filter(p -> p.msgId == 20080).count());
    }

    @Test
    public void leavingTheScreenWithControlsOnStopsThem() {
        click(R.id.show_control);
        // Destroying the activity while controls are shown must end sending: the count taken now
        // must not grow during 2500 ms.
        controller.pause().stop().destroy();
        long sent = P2PCameraStandIn.received.stream().filter(p -> p.msgId == 20080).count();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(sent, P2PCameraStandIn.received.stream().filter(p -> p.msgId == 20080).count());
        // close() tears down the controller again, so a fresh one is built in its place.
        controller = Robolectric.buildActivity(PlayActivity.class).setup(); // for close()
    }

    @Test
    public void emptyControlFieldsCountAsTheLowestValue() {
        EditText lr = activity.findViewById(R.id.direction_lr), power = activity.findViewById(R.id.accelerator);
        lr.setText("");
        // With the field empty, the 30% button sets the lowest value of its range, 90.
        click(R.id.btn_scale);  // 30%: 90..166
        assertEquals("90", lr.getText().toString());
        power.setText("");
        // An empty accelerator field is taken as 90, so one press of power_add gives 91.
        click(R.id.power_add);
        assertEquals("91", power.getText().toString());
    }

    @Test
    public void leavingTheScreenEndsRecordingAndAudio() {
        Button save = activity.findViewById(R.id.save_video);
        AudioPlayer audio = ImageDrawerManager.Instant().m_audioPlayer[0];
        click(R.id.save_video);
        // Pausing and stopping must stop the audio player and return the record button to its idle
        // label.
        controller.pause().stop();
        assertFalse(ReflectionHelpers.<Boolean>getField(audio, "isPlaying"));
        assertEquals("保存录像", save.getText().toString());
        // After coming back, video must show again and recording must be able to restart; the last
        // click stops it before close().
        controller.restart().resume();
        waitFor(() -> shownWidth() > 0);
        click(R.id.save_video);
        assertEquals("正在录像", save.getText().toString());
        click(R.id.save_video);
    }

    @Test
    public void anIdrFrameInFragmentsIsDecodedOnceAndNotAfterRelease() {
        AtomicInteger decoded = new AtomicInteger();
        // Robolectric's codec shadow for video/avc, with 1024-byte buffers, counts each call of
        // the processing callback.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> decoded.incrementAndGet()));
        MyVideoHandler videoHandler = MyVideoHandler.getInstance();
        videoHandler.init(null, activity, DeviceUtils.deviceId);
        byte[] idr = new byte[40];  // 19-byte header (IDR), FU-A indicator, FU header: start, end, slice type 5
        idr[19] = 0x7c;
        idr[20] = (byte) 0xc5;
        // One FU-A fragment with both start and end bits set makes a whole IDR frame, which must
        // be decoded exactly once.
        videoHandler.process(idr, idr.length);
        assertEquals(1, decoded.get());
        videoHandler.release();
        // After release, process must not decode, so the count stays at 1.
        videoHandler.process(idr, idr.length);
        assertEquals(1, decoded.get());
    }

    @Test
    public void everyCameraSlotIsCountedAndSearched() {
        ImageDrawerManager drawers = ImageDrawerManager.Instant();
        drawers.AddCameraID(1, "second");
        assertEquals(2, drawers.GetCameraCount());
        // The drawer limit is raised to 3 before the deletes; deleting an unknown id changes
        // nothing, and deleting "second" leaves only the connected camera.
        drawers.setMaxDrawerCount(3);
        drawers.DeleteCameraID("unknown");
        drawers.DeleteCameraID("second");
        // The limit is set to 2 before the count is read.
        drawers.setMaxDrawerCount(2);
        assertEquals(1, drawers.GetCameraCount());
    }
}
