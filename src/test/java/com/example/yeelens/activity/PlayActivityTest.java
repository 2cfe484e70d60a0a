package com.example.yeelens.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.example.valtalia.network.CameraManager;
import com.example.valtalia.network.DeviceUtils;
import com.example.valtalia.network.ImageDrawerManager;
import com.example.valtalia.network.OpenGLDrawer;
import com.example.valtalia.network.OpenGLRender2;
import com.example.yeelens.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import renvirex.sdk.P2PCameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
    static {
        System.setProperty("p2p.host", "127.0.0.1"); // the camera's fixed addresses lead to its stand-in here
    }

    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (p, m, a) -> null);
    private ActivityController<PlayActivity> controller;
    private PlayActivity activity;
    private OpenGLRender2 render;

    @Before
    public void connect() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        P2PCameraStandIn.received.clear();
        P2PCameraStandIn.flip = 0;
        controller = Robolectric.buildActivity(PlayActivity.class).setup();
        activity = controller.get();
        waitFor(() -> CameraManager.getCamera(DeviceUtils.deviceId).GetCameraStatus() == 1 && shownWidth() > 0);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        DeviceUtils.deleteAllDevice();
    }

    /** Robolectric has no GL thread: this plays its part, drawing the drawer's frames as they come. */
    private void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            OpenGLDrawer drawer = ImageDrawerManager.Instant().m_ImageDrawer[0];
            if (drawer != null) {
                OpenGLRender2 r = ReflectionHelpers.getField(drawer, "m_render");
                if (r != render) {
                    render = r;
                    r.onSurfaceCreated(GL, null);
                    r.onSurfaceChanged(GL, 640, 480);
                }
                r.onDrawFrame(GL);
            }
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
        return render == null ? 0 : ReflectionHelpers.<Integer>getField(render, "m_nWidthUsed");
    }

    /** Mean luma of one row of the frame on screen. */
    private int rowLuma(int row) {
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
        File[] files = dir.listFiles((d, name) -> name.endsWith(suffix));
        return files == null ? new File[0] : files;
    }

    @Test
    public void connectsAndShowsLiveVideo() {
        LinearLayout video = activity.findViewById(R.id.layOutVideo);
        assertTrue(video.getChildAt(0) instanceof OpenGLDrawer);
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                i.getAction().equals("com.auvilink.updateState") && i.getIntExtra("clientState", -1) == 1));
        assertEquals(320, shownWidth());
        assertTrue(rowLuma(10) > 150);  // sky on top
        assertTrue(rowLuma(230) < 80);  // ground below
        byte[] first = ((byte[]) ReflectionHelpers.getStaticField(OpenGLRender2.class, "m_yuvUsed")).clone();
        waitFor(() -> !Arrays.equals(first, ReflectionHelpers.getStaticField(OpenGLRender2.class, "m_yuvUsed")));
    }

    @Test
    public void snapshotWritesJpeg() throws Exception {
        click(R.id.screen_shot);
        waitFor(() -> saved(".jpg").length == 1 && saved(".jpg")[0].length() > 0);
        byte[] jpeg = Files.readAllBytes(saved(".jpg")[0].toPath());
        assertEquals((byte) 0xff, jpeg[0]);
        assertEquals((byte) 0xd8, jpeg[1]);
    }

    @Test
    public void recordsMp4AndStops() throws Exception {
        Button save = activity.findViewById(R.id.save_video);
        click(R.id.save_video);
        assertEquals("正在录像", save.getText().toString());
        waitFor(() -> saved(".mp4").length > 0 && saved(".mp4")[0].length() > 20000);
        click(R.id.save_video);
        assertEquals("保存录像", save.getText().toString());
        byte[] mp4 = Files.readAllBytes(saved(".mp4")[0].toPath());
        assertEquals("ftyp", new String(mp4, 4, 4));
        String text = new String(mp4, "ISO-8859-1");
        int stsz = text.indexOf("stsz");
        assertTrue(text.contains("moov") && text.contains("jpeg"));
        assertTrue(ByteBuffer.wrap(mp4, stsz + 12, 4).getInt() > 0);
    }

    @Test
    public void flipTurnsThePicture() {
        assertTrue(rowLuma(10) > rowLuma(230));
        click(R.id.rev);
        assertArrayEquals(new byte[]{1}, P2PCameraStandIn.received.get(P2PCameraStandIn.received.size() - 1).data);
        waitFor(() -> rowLuma(10) < 80 && rowLuma(230) > 150);
    }

    @Test
    public void controlButtonsSendControlPackets() {
        click(R.id.show_control);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.control_view).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        click(R.id.show_control);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.GONE, activity.findViewById(R.id.control_view).getVisibility());
        StringBuilder seen = new StringBuilder();
        for (P2PCameraStandIn.Packet p : P2PCameraStandIn.received) {
            seen.append(p.msgId).append(Arrays.toString(p.data)).append(' ');
        }
        assertEquals("20022[1, 0, 0, 0] 20080[11, 11, 11, 11, 11, 11, 11, 11] 20080[11, 11, 11, 11, 11, 11, 11, 11] 20022[0, 0, 0, 0] ",
                seen.toString());
    }
}
