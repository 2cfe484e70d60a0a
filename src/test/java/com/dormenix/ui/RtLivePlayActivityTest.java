package com.dormenix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.UFOService;
import com.bravador.RTCamera;
import com.bravador.RTNativeCallBack;
import com.dormenix.other.SharedPreferenceUtils;
import com.dormenix.textureview.CustomTextureView;
import com.dormenix.ui.fileui.RtFileTypeActivity;
import com.dormenix.ui.setui.RtSettingActivity;
import com.drasatix.Const;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RtLivePlayActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    ActivityController<RtLivePlayActivity> controller;
    RtLivePlayActivity act;

    @Before
    public void camera() throws Exception {
        System.setProperty("rt.camera.port", "0");
        RTCamera.start(null);
        RTCamera.resolution = 1;   // 720p, whatever an earlier test set
        Application app = RuntimeEnvironment.getApplication();
        // The stored IP and the static addresses all point at loopback, where the test's camera
        // runs.
        SharedPreferenceUtils.setIP(app, "127.0.0.1");
        Const.sonix_ip = Const.rvs_ip = "127.0.0.1";
        // a phone's Wi-Fi lists the networks it sees; Robolectric's answers null
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        // The real service is created and its binder registered, so the activity's bindService
        // connects to it.
        UFOService service = Robolectric.setupService(UFOService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UFOService.class), service.onBind(null));
        // setup takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(RtLivePlayActivity.class).setup();
        act = controller.get();
    }

    @After
    public void close() throws InterruptedException {
        controller.pause().stop().destroy();
        // deliver what EventBus queued for the main thread, so its poster is idle for the next test
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 15 s. Each pass runs the main-looper work that is already due, without
     * moving its clock, so UI updates posted from the stream threads take effect.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    boolean showing() {
        // The bar is hidden once video shows, so GONE means the stream is up.
        return act.rtProgressBar.getVisibility() == View.GONE;
    }

    @Test
    public void opensTheStreamAndRetriesALostConnection() throws Exception {
        waitFor(this::showing);
        // The resolution 1 set in camera() shows as 1280 x 720.
        assertEquals("Resolution: 1280 x 720", act.rtTvResolution.getText().toString());
        // Any FPS above zero shows frames are arriving.
        waitFor(() -> act.rtTvFps.getText().toString().matches("FPS: [1-9][0-9]*"));

        // After the camera drops its connections the progress bar comes back, and it goes again
        // once the activity has reconnected.
        RTCamera.dropClients();
        waitFor(() -> !showing());
        waitFor(this::showing);
    }

    static File[] files(File dir) {
        // listFiles gives null for a folder that does not exist yet; the empty array lets callers
        // count files there as zero.
        File[] list = dir.listFiles(File::isFile);
        return list == null ? new File[0] : list;
    }

    File insertCard() throws Exception {
        // The card is a new temporary folder, and the presenter must report it before the test
        // uses it.
        File card = tmp.newFolder();
        RTCamera.setCard(card);
        waitFor(() -> act.rtPresenter.isHaveSDCard());
        return card;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the mode the start command draws in
    public void takesAPhotoToThePhoneWithoutACardAndToTheCardWithOne() throws Exception {
        waitFor(this::showing);
        // the renderer hands the TextureView its surface; Robolectric has none, so the test does
        SurfaceTexture surface = new SurfaceTexture(0);
        act.rtTextureViewRight.setSurfaceTexture(surface);
        act.rtTextureViewRight.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1280, 720);
        File phone = new File(Const.PHONE_SNAPSHOT_PATH);
        // Counted first, so the check below looks only for the new photo.
        int before = files(phone).length;
        act.rtBtnTakePic.performClick();
        assertEquals("Photo taken", ShadowToast.getTextOfLatestToast());
        // Waits for both the new file and its media-scan broadcast.
        waitFor(() -> files(phone).length == before + 1 && scans() == 1);
        File bright = files(phone)[0];
        assertTrue(bright.getName().endsWith(".jpg"));
        try (FileInputStream in = new FileInputStream(bright)) {
            // The first two bytes, read big-endian by hand, must be FF D8, the JPEG start marker.
            assertEquals(0xFFD8, (in.read() << 8) | in.read());
        }
        // the photo is what the camera sends: at a lower brightness it is another picture
        ask(act.btn_min::performClick, "setispvideoparameter_res");
        Thread.sleep(1000); // darker frames reach the screen, and the next photo's name (its second) is new
        act.rtBtnTakePic.performClick();
        waitFor(() -> scans() == 2);
        // Picks whichever of the two listed files is not the first photo.
        File dark = files(phone)[files(phone)[0].equals(bright) ? 1 : 0];
        assertFalse(Arrays.equals(Files.readAllBytes(bright.toPath()), Files.readAllBytes(dark.toPath())));
        File card = insertCard();
        // With a card the photo goes into the card's photo folder, and the phone count stays at
        // before + 2.
        int toasts = ShadowToast.shownToastCount();
        act.rtBtnTakePic.performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Photo taken", ShadowToast.getTextOfLatestToast());
        assertEquals(1, files(new File(card, "photo")).length);
        assertEquals(before + 2, files(phone).length);
    }

    /** Photos written and handed to the media scanner. */
    static long scans() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).count();
    }

    @Test
    public void recordsAnMp4ToThePhoneForTheRecordLengthAndOnTheCardWithOne() throws Exception {
        waitFor(this::showing);
        // A record length of 1 has to end within the 60 s of main-looper time moved below.
        SharedPreferenceUtils.setRecordLength(act, 1);
        act.rtBtnVideoRecord.performClick();
        // The timer view shows as soon as the click is handled.
        assertEquals(View.VISIBLE, act.rtCtRecoredTime.getVisibility());
        File mp4 = files(new File(Const.PHONE_RECORD_PATH))[0];
        // More than 20000 bytes shows video is being written.
        waitFor(() -> mp4.length() > 20000);
        // Moving the main-looper clock 60 s runs any stop that falls due by then, after which the
        // timer must be hidden and the saved toast shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(View.GONE, act.rtCtRecoredTime.getVisibility());
        assertEquals("Recording saved", ShadowToast.getTextOfLatestToast());
        // Bytes 4 to 7 must read ftyp; the next 8 are skipped, and the big-endian int at offset 16
        // must equal the file length minus 16, so the box after a 16-byte ftyp runs to the end of
        // the file.
        try (DataInputStream in = new DataInputStream(new FileInputStream(mp4))) {
            in.skipBytes(4);
            byte[] type = new byte[4];
            in.readFully(type);
            assertEquals("ftyp", new String(type));
            in.skipBytes(8);
            assertEquals(mp4.length() - 16, in.readInt());
        }

        // With a card, one click starts a recording in the card's video folder and the next stops
        // it; the phone keeps only the first MP4.
        File card = insertCard();
        act.rtBtnVideoRecord.performClick();
        waitFor(() -> act.rtCtRecoredTime.getVisibility() == View.VISIBLE);
        File onCard = files(new File(card, "video"))[0];
        waitFor(() -> onCard.length() > 20000);
        act.rtBtnVideoRecord.performClick();
        waitFor(() -> act.rtCtRecoredTime.getVisibility() == View.GONE);
        // A length unchanged 100 ms later shows writing has stopped.
        long length = onCard.length();
        Thread.sleep(100);
        assertEquals(length, onCard.length());
        assertEquals(1, files(new File(Const.PHONE_RECORD_PATH)).length);
    }

    @Test
    public void decodedFramesAreHandedToTheScreenAgainWhenItComesBack() throws Exception {
        waitFor(this::showing);
        // Stopping and restarting the screen must show the stream again and leave the native
        // decode callback set.
        controller.pause().stop();
        controller.start().resume();
        waitFor(this::showing);
        assertNotNull(RTNativeCallBack.videoDecodeSteamCallBack);
    }

    static boolean capturing() {
        // A capture recording runs on a thread named rt-capture, so that thread being present
        // marks one in progress.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("rt-capture"));
    }

    @Test
    public void aCaptureRecordingStopsAtTheRecordLengthAndWhenTheScreenStops() throws Exception {
        waitFor(this::showing);
        SharedPreferenceUtils.setRecordLength(act, 1);
        assertEquals(1, act.rtPresenter.videoCaptureRecord());
        waitFor(RtLivePlayActivityTest::capturing);
        // Moving the main-looper clock 60 s past the record length has to end the capture, so the
        // thread exits and the presenter reports no recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> !capturing());
        assertFalse(act.rtPresenter.isRecordOn());

        assertEquals(1, act.rtPresenter.videoCaptureRecord());
        waitFor(RtLivePlayActivityTest::capturing);
        // Stopping the screen mid-capture must end the thread as well; start and resume then
        // return the screen to the state close() expects.
        controller.pause().stop();
        waitFor(() -> !capturing());
        controller.start().resume();
    }

    public static class Answers {
        /**
         * type is the answer type to match. answer is set on the EventBus delivery thread and read
         * by the test thread, hence volatile.
         */
        final String type;
        volatile JSONObject answer;

        Answers(String type) {
            this.type = type;
        }

        @Subscribe
        public void onEvent(Bundle b) throws Exception {
            String text = b.getString("socket_msg_receive");
            if (text != null && new JSONObject(text).getString("type").equals(type)) answer = new JSONObject(text);
        }
    }

    /** Asks the camera through the app's command link and returns its answer of the given type. */
    static JSONObject ask(Runnable query, String type) throws Exception {
        // The subscriber is registered before the query runs so the answer cannot be missed, and
        // unregistered afterwards so it collects nothing for later asks.
        Answers answers = new Answers(type);
        EventBus.getDefault().register(answers);
        query.run();
        waitFor(() -> answers.answer != null);
        EventBus.getDefault().unregister(answers);
        return answers.answer;
    }

    @Test
    public void splitRotateResolutionAndQualityChangeWhatTheCameraReports() throws Exception {
        waitFor(this::showing);
        // Split screen gives each view half the display width, and a seek bar value of 40 takes 40
        // pixels off the left half, so a half of 540 would become 500.
        act.rtBtnSplitScreen.performClick();
        int half = act.getResources().getDisplayMetrics().widthPixels / 2;
        assertEquals(half, act.rtTextureViewLeft.getLayoutParams().width);
        assertEquals(half, act.rtTextureViewRight.getLayoutParams().width);
        act.rtSeekBar.setProgress(40); // the gap between the halves
        assertEquals(half - 40, act.rtTextureViewLeft.getLayoutParams().width);

        // Rotate inverts both flip and mirror: a flip of 0 read before must read 1 after, with
        // mirror the same.
        int flip = ask(act.rtDeviceCmdUtils::GetVideoStatus, "getvideostatus_res").getInt("flip");
        ask(act.rtBtnRotate::performClick, "setmirrorandflip_res");
        JSONObject status = ask(act.rtDeviceCmdUtils::GetVideoStatus, "getvideostatus_res");
        assertEquals(1 - flip, status.getInt("flip"));
        assertEquals(1 - flip, status.getInt("mirror"));

        // Each resolution change is confirmed by its answer before the record height is read back:
        // 1080 for 1080p and 2160 for 4k.
        ask(act.btn_1080p::performClick, "setvideochangeinfo_res");
        assertEquals(1080, ask(act.rtDeviceCmdUtils::GetVideoChangeInfo, "getvideochangeinfo").getInt("record_height"));
        ask(act.btn_4k::performClick, "setvideochangeinfo_res");
        assertEquals(2160, ask(act.rtDeviceCmdUtils::GetVideoChangeInfo, "getvideochangeinfo").getInt("record_height"));

        // The brightness buttons set 10 for min and 50 for mid, both read back from the camera.
        ask(act.btn_min::performClick, "setispvideoparameter_res");
        assertEquals(10, ask(act.rtDeviceCmdUtils::GetIspVideoParameter, "getispvideoparameter").getInt("brightness"));
        ask(act.btn_mid::performClick, "setispvideoparameter_res");
        assertEquals(50, ask(act.rtDeviceCmdUtils::GetIspVideoParameter, "getispvideoparameter").getInt("brightness"));
    }

    @Test
    public void aDragMovesThePivotOfAPictureWithNoClickListener() {
        // The 200 by 100 picture is laid out exactly, so the touch coordinates match its own.
        FrameLayout parent = new FrameLayout(act);
        CustomTextureView picture = new CustomTextureView(act);
        picture.setIsCanTouch(true);
        parent.addView(picture, 200, 100);
        parent.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 200, 100);
        // With the pivot at the centre, 100 and 50, a drag 10 pixels to the left moves pivotX 10
        // to the right, to 110.
        picture.setPivot(100, 50);
        parent.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 90, 50, 0));
        assertEquals(110, picture.getPivotX(), 0.01);
    }

    @Test
    public void folderSettingsAndWifiButtonsOpenTheirScreens() {
        // Each button's started intent is checked and then used to build its screen, which must
        // set up without failing; the Wi-Fi button opens the system Wi-Fi settings.
        act.rtBtnFolder.performClick();
        Intent files = shadowOf(act).getNextStartedActivity();
        assertEquals(RtFileTypeActivity.class.getName(), files.getComponent().getClassName());
        Robolectric.buildActivity(RtFileTypeActivity.class, files).setup();
        act.rtBtnSet.performClick();
        Intent settings = shadowOf(act).getNextStartedActivity();
        assertEquals(RtSettingActivity.class.getName(), settings.getComponent().getClassName());
        Robolectric.buildActivity(RtSettingActivity.class, settings).setup();
        act.rtBtnOpenWifi.performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(act).getNextStartedActivity().getAction());
    }
}
