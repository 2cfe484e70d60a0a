/*
 * Exercises the replay screen and the AVI encoder that feeds it. record makes a real recording by
 * driving an AviEncoder thread through open, feed and close, waiting on its listener callbacks,
 * and returns the one file in the recordings folder. The activity tests open that file through a
 * "path" extra, pass the fake surface to the screen's callbacks by hand and watch the seek bar
 * advance. waitFor both polls a condition and moves Robolectric's main-looper clock, so delayed
 * posts fire while it waits. deleteRecordings empties the folder after each test, which keeps
 * record's first-file lookup on the new recording.
 */
package com.belveza.yeeplane.activity.fpvHT.activity;

import static com.belveza.yeeplane.activity.fpvHT.FpvExtrasRig.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belveza.yeeplane.R;
import com.belveza.yeeplane.activity.fpvHT.common.FrameBufferPool;
import com.belveza.yeeplane.activity.fpvHT.util.AviDecoder;
import com.belveza.yeeplane.activity.fpvHT.util.AviEncoder;
import com.belveza.yeeplane.activity.fpvHT.util.FileUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ReplayActivityTest {
    /** Records frames of 64x48 JPEG with AviEncoder at its 10 fps, as the flight screen does. */
    static String record(int frames) throws Exception {
        FileUtil.checkAndCreateFolder();
        CountDownLatch ready = new CountDownLatch(1), done = new CountDownLatch(1);
        AviEncoder encoder = new AviEncoder();
        encoder.setAviEncoderListener(new AviEncoder.AviEncoderListener() {
            public void onEncodingError(int errorCode) {}
            public void onReadyToEncode() { ready.countDown(); }
            public void onFinishEncoding() { done.countDown(); }
        });
        // The encoder is itself a thread, and openNewFile is called only once that thread has
        // reached a wait (WAITING), so the open request arrives while it is waiting for one.
        encoder.start();
        waitFor(() -> encoder.getState() == Thread.State.WAITING);
        encoder.openNewFile();
        assertTrue(ready.await(5, TimeUnit.SECONDS));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // One blank 64x48 bitmap is compressed once, and every frame fed below carries these same
        // JPEG bytes.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // With as many buffers as frames, the loop's fetches cannot run the pool dry even if the
        // encoder still holds every earlier frame.
        FrameBufferPool pool = new FrameBufferPool(frames, frames);
        for (int i = 0; i != frames; i++) {
            FrameBufferPool.FrameBuffer frame = pool.fetch();
            frame.alloc(jpeg.toByteArray(), 0, jpeg.size());
            encoder.feed(frame);
            // The test's own hold on each buffer ends right after feed.
            frame.free();
        }
        // The latch below waits for onFinishEncoding before the thread is killed and the folder is
        // listed.
        encoder.closeFile();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        encoder.kill();
        // Takes the first listed file; deleteRecordings cleared the folder after the previous
        // test, so this is the recording just made.
        return FileUtil.getFilesInFolder(1)[0];
    }

    /**
     * Polls every 10 ms for up to 10 s and fails the test on timeout. Each pass also moves the
     * paused main looper 10 ms forward so Handler posts due by then run; without that a
     * postDelayed would never fire and a condition that depends on it would never turn true.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); // the clock that Handlers wait on
        }
    }

    @After
    public void deleteRecordings() {
        // The loop guard treats a null listing as an empty folder.
        String[] videos = FileUtil.getFilesInFolder(1);
        for (int i = 0; videos != null && i != videos.length; i++)
            new File(videos[i]).delete();
    }

    /**
     * In these tests BLOCKED means the thread is stuck entering a monitor that the test thread
     * holds.
     */
    private static void blocked(Thread thread) throws InterruptedException {
        waitFor(() -> thread.getState() == Thread.State.BLOCKED);
    }

    @Test
    public void encoderToldJustBeforeEachWaitRecordsA640x480FileThatAKillBeforeTheNextOpenKeeps() throws Exception {
        FileUtil.checkAndCreateFolder();
        // locked keeps onReadyToEncode from returning until the test already holds the encoder's
        // monitor, so the thread's next step after the callback has to block on it.
        CountDownLatch ready = new CountDownLatch(1), locked = new CountDownLatch(1), done = new CountDownLatch(1);
        AviEncoder encoder = new AviEncoder();
        encoder.setAviEncoderListener(new AviEncoder.AviEncoderListener() {
            public void onEncodingError(int errorCode) {}
            public void onReadyToEncode() {
                ready.countDown();
                try {
                    locked.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            public void onFinishEncoding() { done.countDown(); }
        });
        synchronized (encoder) { // openNewFile comes after the encoder saw IDLE, before it waits
            encoder.start();
            // start leaves the thread free to run until it needs the monitor held here; BLOCKED
            // shows it got that far.
            blocked(encoder);
            encoder.openNewFile();
        }
        assertTrue(ready.await(5, TimeUnit.SECONDS));
        synchronized (encoder) { // closeFile comes after it saw no frames, before it waits
            locked.countDown();
            blocked(encoder);
            encoder.closeFile();
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The recording made so far, taken before the next open can add another file.
        File avi = new File(FileUtil.getFilesInFolder(1)[0]);
        synchronized (encoder) { // killed before it opens the next file
            encoder.openNewFile();
            encoder.kill();
        }
        // The file has to survive a kill that came before the next file was opened.
        assertTrue(avi.exists());
        // RIFF AVI stores its fields little-endian. The four-character ids at 164 and 322 pin the
        // layout; 64 and 68 are the width and height in the main avih header, and 176 and 180 are
        // the same pair in the bitmap header after strf. No frame was fed, yet both pairs must
        // read 640 by 480.
        ByteBuffer head = ByteBuffer.wrap(Files.readAllBytes(avi.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("strf", new String(head.array(), 164, 4, "ASCII"));
        assertEquals("movi", new String(head.array(), 322, 4, "ASCII"));
        assertEquals(Arrays.asList(640, 480, 640, 480), Arrays.asList(head.getInt(64), head.getInt(68), head.getInt(176), head.getInt(180)));
    }

    @Test
    public void aFailedWriteIsReportedAndFreesTheFrame() throws Exception {
        FileUtil.checkAndCreateFolder();
        CountDownLatch ready = new CountDownLatch(1), failed = new CountDownLatch(1);
        AviEncoder encoder = new AviEncoder();
        encoder.setAviEncoderListener(new AviEncoder.AviEncoderListener() {
            public void onEncodingError(int errorCode) { failed.countDown(); }
            public void onReadyToEncode() { ready.countDown(); }
            public void onFinishEncoding() {}
        });
        encoder.start();
        encoder.openNewFile();
        assertTrue(ready.await(5, TimeUnit.SECONDS));
        ((FileOutputStream) field(encoder, "fos")).close(); // the card fails
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // A one-buffer pool, so the frame fed is the only buffer there is.
        FrameBufferPool.FrameBuffer frame = new FrameBufferPool(1, 1).fetch();
        frame.alloc(jpeg.toByteArray(), 0, jpeg.size());
        encoder.feed(frame);
        frame.free();
        // The write to the closed stream has to raise the error callback, and the frame's size
        // must then fall back to 0, the test's own hold having ended at free above.
        assertTrue(failed.await(5, TimeUnit.SECONDS));
        waitFor(() -> frame.size() == 0);
        encoder.kill();
    }

    @Test
    public void startsPlayingOncePreparedWhenTheSurfaceComesAfterHalfASecond() throws Exception {
        String path = record(5);
        ActivityController<ReplayActivity> controller = Robolectric.buildActivity(ReplayActivity.class,
                new Intent().putExtra("path", path)).create().start().resume().visible();
        ReplayActivity activity = controller.get();
        String starter = ReplayActivity.class.getName() + "$1"; // the half-second start in onCreate
        // Waits until no thread has that anonymous class on its stack, that is, until the delayed
        // start has run and returned before any surface exists.
        waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getClassName().equals(starter)));
        // The surface appears only now, and its callbacks are called by hand because the fake
        // holder does not invoke them itself.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.screen)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Progress of 1 or more shows playback began once the surface arrived, even though the
        // start came first.
        waitFor(() -> seekBar.getProgress() >= 1);
        controller.pause().stop().destroy();
    }

    @Test
    public void aSurfaceMadeAgainAfterTheBackgroundKeepsTheOneDecoder() throws Exception {
        String path = record(5);
        ActivityController<ReplayActivity> controller = Robolectric.buildActivity(ReplayActivity.class,
                new Intent().putExtra("path", path)).create();
        ReplayActivity activity = controller.get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.screen)).getFakeSurfaceHolder();
        // Here the surface exists before onStart, the reverse of the previous test.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        controller.start().resume().visible();
        // field reads the private decoder by reflection, so the instance can be compared after the
        // background cycle.
        AviDecoder decoder = field(activity, "decoder");
        controller.pause().stop();
        // Destroys and recreates the surface while the activity is stopped, as a return from the
        // background does.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
            callback.surfaceCreated(holder);
        }
        controller.start().resume();
        assertSame(decoder, field(activity, "decoder"));
        controller.pause().stop().destroy();
    }

    @Test
    public void playsFrameByFramePausesSeeksAndShares() throws Exception {
        // 20 frames at the encoder's 10 fps make a two-second file.
        String path = record(20);
        ActivityController<ReplayActivity> controller = Robolectric.buildActivity(ReplayActivity.class,
                new Intent().putExtra("path", path)).create();
        ReplayActivity activity = controller.get();
        // the surface comes up before playback starts itself half a second after onCreate
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.screen)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        controller.start().resume().visible();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        waitFor(() -> seekBar.getProgress() >= 5);
        // The bar's maximum is the frame count, and 20 frames at 10 fps show as two seconds.
        assertEquals(20, seekBar.getMax());
        assertEquals("00:00:02", ((TextView) activity.findViewById(R.id.duration)).getText().toString());

        // The 200 ms sleep and the idle let any frame already posted land before the paused
        // progress is read.
        activity.findViewById(R.id.play_pause).performClick();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        int paused = seekBar.getProgress();
        // 300 ms later, three frames' time at 10 fps, the progress must not have moved.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(paused, seekBar.getProgress());

        // the user drags the bar back to the start: play goes on from there to the end, which closes the screen
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Calls the listener as a drag does: touch start, move to 0, touch end.
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(0);
        drag.onStopTrackingTouch(seekBar);
        waitFor(() -> seekBar.getProgress() >= 1);
        // Progress back at 1 or more but under the paused value shows play restarted from the
        // start, not from where it stopped.
        assertTrue(seekBar.getProgress() < paused);
        // Reaching the end finishes the activity with the bar on 19, one short of the maximum of
        // 20.
        waitFor(activity::isFinishing);
        assertEquals(19, seekBar.getProgress());

        activity.findViewById(R.id.share).performClick();
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does, and that
        // intent's stream must be the recorded file's URI.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        controller.pause().stop().destroy();
    }
}
