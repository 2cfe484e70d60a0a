/*
 * Drives the fpvHT flight screen through FpvExtrasRig and checks the results where they surface:
 * in the 8-byte control frames the loopback plane side receives, in view positions and states, in
 * toasts, and in what the recording surface holders were asked to draw. Inputs go in through the
 * paths the screen itself uses: shadow sensor events, JPEG frames handed to the video controller,
 * recognised words and touch events. Tests that read stick values call panelOn first, so that
 * control frames flow.
 */
package com.belveza.yeeplane.activity.fpvHT;

import static com.belveza.yeeplane.activity.fpvHT.FpvExtrasRig.drawn;
import static com.belveza.yeeplane.activity.fpvHT.FpvExtrasRig.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belveza.yeeplane.R;
import com.belveza.yeeplane.view.DrawPathView;

import edu.cmu.pocketsphinx.SpeechRecognizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Gravity steering, hand gestures, voice, path flight and the video effects on the fpvHT flight screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FpvExtrasRig.DrawnSurface.class)
public class FlightScreenExtrasTest {

    /**
     * Frame bytes are signed in Java, so the mask maps them to 0..255, and 128 is the centred
     * stick: (byte) 0x80, which is -128, reads as 128. Index 1 is the packet's second byte,
     * because frame() strips the type byte.
     */
    private static int roll(byte[] frame) {
        return frame[1] & 0xFF;
    }

    private static int pitch(byte[] frame) {
        return frame[2] & 0xFF;
    }

    @Test
    public void tiltingThePhoneWithGravitySteeringOnMovesTheDirectionStick() throws Exception {
        // Both sensors are added to the shadow manager before the rig builds the activity, so a
        // lookup of these sensor types by the screen finds them.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(gravity);
        shadowOf(sensors).addSensor(magnetic);
        try (FpvExtrasRig rig = new FpvExtrasRig().panelOn()) {
            View handle = rig.activity.findViewById(R.id.direction_handle);
            int centre = handle.getLeft();
            rig.click(R.id.gyroscope_ctrl);
            // The magnetic reading goes in first, so both sensor types have reported by the time
            // the gravity event arrives.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic).setValues(new float[]{0, 40, 0}).build());
            // pitched 30 degrees: the stick goes a third of the way to the left
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[]{0, -4.9f, 8.49f}).build());
            // The values give 30 degrees because 4.9 is half of about 9.8 (sin 30) and 8.49 is
            // about 9.8 times cos 30. frame() drops frames sent before the tilt took effect and
            // returns the first one with roll left of 128 and pitch still centred.
            rig.frame(f -> roll(f) < 128 && pitch(f) == 128);
            assertTrue(handle.getLeft() < centre);

            rig.click(R.id.gyroscope_ctrl); // off: the stick is back in the middle
            // Turning steering off must also put the handle back on exactly its starting pixel,
            // not just near it.
            rig.frame(f -> roll(f) == 128);
            assertEquals(centre, handle.getLeft());
        }
    }

    @Test
    public void aHiHandStartsThePhotoCountdownAndAnOkHandTogglesRecording() throws Exception {
        try (FpvExtrasRig rig = new FpvExtrasRig()) {
            FpvExtrasRig.Drawn countdown = drawn(rig.activity.findViewById(R.id.photo_countdown));
            // The rig's surfaces run their callbacks only through created(), so without this the
            // countdown is never drawn and arcs stays 0.
            countdown.created();
            // Five fingers spread from -75 to 40 degrees make the hand the test calls hi, and
            // three fingers at -10, 15 and 40 make the ok hand.
            byte[] hi = FpvExtrasRig.jpeg(-75, -35, -10, 15, 40);
            rig.click(R.id.hand_recognize);
            // The frame is fed again every 100 ms because the hand is seen in incoming video; the
            // first arc drawn on the countdown surface shows that the countdown has begun.
            rig.feedUntil("countdown", hi, () -> countdown.arcs > 0);
            String saved = rig.activity.getString(R.string.hint_photo_saved);
            FpvExtrasRig.await("photo after the countdown", () -> saved.equals(ShadowToast.getTextOfLatestToast()));

            View recording = rig.activity.findViewById(R.id.record_time_bar);
            byte[] ok = FpvExtrasRig.jpeg(-10, 15, 40);
            rig.feedUntil("recording", ok, () -> recording.getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void spokenWordsMoveTheSticksAndPressTheButtonsUntilTheScreenCloses() throws Exception {
        // This is declared outside the try so that the recogniser can still be checked after the
        // rig has closed the screen.
        Object recognizer;
        try (FpvExtrasRig rig = new FpvExtrasRig().panelOn()) {
            Object voice = field(field(rig.plane, "controlUIManager"), "recognizerUtil");
            // The recogniser is only set some time after the screen starts, so the test polls the
            // field before it turns voice control on.
            FpvExtrasRig.await("recogniser set up from the assets", () -> field(voice, "recognizer") != null);
            recognizer = field(voice, "recognizer");
            rig.click(R.id.voice_switch);

            SpeechRecognizer.hear("FORWARD");
            // The check that the other axis stays at 128 shows that each word replaces the
            // previous direction instead of adding to it: after BACKWARD, TURNLEFT must bring
            // pitch back to 128.
            rig.frame(f -> pitch(f) > 128 && roll(f) == 128);
            SpeechRecognizer.hear("BACKWARD");
            rig.frame(f -> pitch(f) < 128 && roll(f) == 128);
            SpeechRecognizer.hear("TURNLEFT");
            rig.frame(f -> roll(f) < 128 && pitch(f) == 128);
            SpeechRecognizer.hear("TURNRIGHT");
            rig.frame(f -> roll(f) > 128 && pitch(f) == 128);
            SpeechRecognizer.hear("TAKEOFF");
            // Takeoff and land are single flags in byte 5 of the frame: bit 0 for takeoff and bit
            // 1 for land.
            rig.frame(f -> (f[5] & 1) != 0);
            SpeechRecognizer.hear("LAND");
            rig.frame(f -> (f[5] & 2) != 0);
            assertTrue(rig.activity.findViewById(R.id.land).isSelected());
        }
        // After close, the recogniser's search field must be null, which this test takes to mean
        // it has stopped listening.
        assertNull("still listening", field(recognizer, "search"));
    }

    @Test
    public void leavingTheScreenDuringThePhotoCountdownCrashesNothing() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Crashes on background threads reach the default handler, so it is swapped for one that
        // collects them into a list that other threads can add to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            // This is not in try-with-resources because the rig has to be closed while the
            // countdown is still running, and the crash check comes after that.
            FpvExtrasRig rig = new FpvExtrasRig();
            FpvExtrasRig.Drawn countdown = drawn(rig.activity.findViewById(R.id.photo_countdown));
            countdown.created();
            rig.click(R.id.hand_recognize);
            rig.feedUntil("countdown", FpvExtrasRig.jpeg(-75, -35, -10, 15, 40), () -> countdown.arcs > 0);
            rig.close();
            // The test waits until more than 40 arcs are drawn and no thread has a CountdownTask
            // frame on its stack, so the countdown outlived the screen and its thread has finished
            // before the crash list is read.
            FpvExtrasRig.await("countdown over", () -> countdown.arcs > 40 && Thread.getAllStackTraces().values().stream()
                    .flatMap(Arrays::stream).noneMatch(f -> f.getClassName().endsWith("CountdownTask")));
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            // The handler is restored whatever happens, so later tests get the usual one back.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aDrawnPathSteersThePlaneUntilResetClearsIt() throws Exception {
        try (FpvExtrasRig rig = new FpvExtrasRig().panelOn()) {
            rig.click(R.id.trajectory_flight);
            DrawPathView path = rig.activity.findViewById(R.id.farui_trackView);
            // The path surface is made live here and is ended again by the rig's close().
            drawn(path).created();
            long t = SystemClock.uptimeMillis();
            // The stroke is one horizontal line at y = 60: down at x = 10, a move to 50 and up at
            // 90, all with one timestamp. Drawing left to right gives a roll above 128.
            int[][] stroke = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 50}, {MotionEvent.ACTION_UP, 90}};
            for (int[] e : stroke) {
                // The MotionEvent.obtain arguments are down time, event time, action, x, y and
                // meta state.
                path.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], 60, 0));
            }
            rig.frame(f -> roll(f) > 128 && pitch(f) == 128); // flies the stroke to the right

            rig.click(R.id.trajectory_flight); // off: the path is reset
            assertFalse(path.isMove());
            rig.frame(f -> roll(f) == 128);
        }
    }

    @Test
    public void aFingerLiftedOutsideThePathBeforeMovingStartsNoFlight() throws Exception {
        try (FpvExtrasRig rig = new FpvExtrasRig()) {
            rig.click(R.id.trajectory_flight);
            DrawPathView path = rig.activity.findViewById(R.id.farui_trackView);
            long t = SystemClock.uptimeMillis();
            // Down at x = 10 and up at x = -10, which is off the view's left edge, with no move
            // between, so no path exists to fly.
            path.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 60, 0));
            path.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, -10, 60, 0));
            assertFalse(path.isMove());
        }
    }

    @Test
    public void vrFlipBlurAndSharpenChangeWhatIsDrawnFromTheNextFrame() throws Exception {
        try (FpvExtrasRig rig = new FpvExtrasRig()) {
            FpvExtrasRig.Drawn screen = drawn(rig.activity.findViewById(R.id.screen_surface));
            byte[] jpeg = FpvExtrasRig.jpeg();
            // One plain frame sets the reference: entry 0 in places is the full rectangle, and
            // entry 0 in bitmaps is the undistorted picture.
            rig.feed(jpeg);
            Rect full = screen.places.get(0);
            Bitmap plain = screen.bitmaps.get(0);

            rig.click(R.id.vr_mode_ctrl);
            rig.feed(jpeg);
            assertEquals(3, screen.places.size());
            // Each eye gets half the width and the middle half of the height, so for 800x480 that
            // is (0,120,400,360) and (400,120,800,360). The bottom is computed as bottom/4*3, so a
            // bottom of 250 gives 186 rather than 187.
            assertEquals(new Rect(0, full.bottom / 4, full.right / 2, full.bottom / 4 * 3), screen.places.get(1));
            assertEquals(new Rect(full.right / 2, full.bottom / 4, full.right, full.bottom / 4 * 3), screen.places.get(2));
            // After this click each frame is drawn once at the full rectangle again, as the check
            // on index 3 shows.
            rig.click(R.id.vr_mode_ctrl_left);

            rig.click(R.id.rev_camera);
            rig.feed(jpeg);
            Bitmap flipped = screen.bitmaps.get(3);
            assertEquals(full, screen.places.get(3));
            float[] corner = {1, 2}; // turned half a circle
            // Mapping (1,2) to (-1,-2) shows that the bitmap's matrix negates both axes and adds
            // no offset.
            shadowOf(flipped).getCreatedFromMatrix().mapPoints(corner);
            assertArrayEquals(new float[]{-1, -2}, corner, 1e-4f);
            rig.click(R.id.rev_camera);

            rig.click(R.id.show_fps); // blur
            rig.feed(jpeg);
            // Each later feed adds exactly one draw, so the blurred picture is at index 4 and the
            // sharpened one at 5.
            Bitmap blurred = screen.bitmaps.get(4);
            rig.click(R.id.fpv_info); // sharpen
            rig.feed(jpeg);
            Bitmap sharpened = screen.bitmaps.get(5);
            // In the test image x = 221 lies 3 pixels left of the red edge at 224, so blurring
            // mixes the other colour into it.
            assertNotEquals(plain.getPixel(221, 100), blurred.getPixel(221, 100));
            assertNotEquals(blurred.getPixel(221, 230), sharpened.getPixel(221, 230)); // the bottom rows too
            // x = 100 lies deep in the flat red half, where sharpening leaves the pixel as it was
            // in the plain frame.
            assertEquals(plain.getPixel(100, 100), sharpened.getPixel(100, 100));
        }
    }
}
