/*
 * Stands up the flight screen under Robolectric and plays the plane's side of it: a loopback UDP
 * socket receives the control frames, a handshake ack is delivered, and JPEG frames are pushed
 * straight into the video controller. The socket is bound before the activity is built, and
 * close() tears down in reverse order: the path surface, then the activity lifecycle, then the
 * socket. Its waits alternate between idling the main looper and sleeping, so that posted
 * main-thread work and background threads both make progress. Drawn and DrawnSurface let tests see
 * what the screen draws.
 */
package com.belveza.yeeplane.activity.fpvHT;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.belveza.yeeplane.R;
import com.belveza.yeeplane.activity.fpvHT.common.FrameBufferPool;
import com.belveza.yeeplane.activity.fpvHT.common.PlaneController;
import com.belveza.yeeplane.activity.fpvHT.common.VideoController;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The flight screen as the app starts it, the plane's side of the UDP link as a
 * plain loopback socket that takes the control frames, and surfaces whose canvases record what is
 * drawn (Robolectric's surfaces have none). Use with @Config(shadows = FpvExtrasRig.DrawnSurface.class).
 */
public class FpvExtrasRig implements AutoCloseable {
    public final ActivityController<ControlActivity> controller;
    public final ControlActivity activity;
    public final PlaneController plane;
    public final VideoController video;
    private final DatagramSocket planeSide;
    private final FrameBufferPool pool = new FrameBufferPool(2, 8);

    public FpvExtrasRig() throws Exception {
        // The port comes from the fpvht.port system property, or 8090 when it is unset. The 200 ms
        // receive timeout stops frame() from blocking, so it can idle the looper and check its
        // deadline between reads.
        planeSide = new DatagramSocket(Integer.getInteger("fpvht.port", 8090), InetAddress.getLoopbackAddress());
        planeSide.setSoTimeout(200);
        // setup() runs create, start and resume, and the idle that follows runs what they posted
        // before the private fields are read.
        controller = Robolectric.buildActivity(ControlActivity.class).setup();
        activity = controller.get();
        idle();
        plane = field(activity, "planeController");
        video = field(plane, "videoController");
        plane.onAckReceived(new byte[]{(byte) 0xFF}, 1); // the plane's handshake ack
        idle();
    }

    /** Turns the control panel on, so control frames flow. */
    public FpvExtrasRig panelOn() {
        click(R.id.control_panel_ctrl);
        return this;
    }

    public void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after each click runs whatever the click posted, so checks made right after it
        // see the result.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (up to 10 s, running the main looper) until the condition holds. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is tested first, so one that already holds returns at once without idling.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("timed out: " + what);
            idle();
        }
    }

    /** The next control frame (type 2) the plane receives that matches, as its 8 bytes. */
    public byte[] frame(Predicate<byte[]> matches) throws Exception {
        byte[] buf = new byte[64];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        // Frames that don't match, including ones queued before the awaited change, are read and
        // dropped. The 5 s deadline is only checked between reads, so it can overrun by up to one
        // 200 ms timeout.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            idle();
            try {
                planeSide.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            }
            // Only packets of type 2 that are exactly 9 bytes long count: one type byte plus 8
            // payload bytes, and the payload is what gets returned.
            if (buf[0] == 2 && packet.getLength() == 9) {
                byte[] frame = java.util.Arrays.copyOfRange(buf, 1, 9);
                if (matches.test(frame)) return frame;
            }
        }
        throw new AssertionError("no matching control frame");
    }

    /** Feeds one JPEG frame to the video pipeline, as the receiving socket hands it on. */
    public void feed(byte[] jpeg) {
        // The bytes go into a buffer from the rig's own pool and are handed to the video
        // controller as a just-received frame.
        FrameBufferPool.FrameBuffer buffer = pool.fetch();
        buffer.alloc(jpeg, 0, jpeg.length);
        video.onFrameReceived(buffer);
    }

    /** Feeds the frame every 100 ms until the condition holds (up to 15 s). */
    public void feedUntil(String what, byte[] jpeg, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) fail("timed out: " + what);
            feed(jpeg);
            idle();
        }
    }

    /** A 448x256 JPEG: left half red, right half blue, and a skin-coloured hand with fingers at these angles. */
    public static byte[] jpeg(int... fingers) throws Exception {
        // Each finger is a 16-pixel round-capped line, 100 pixels long, drawn from (224,160), the
        // centre of the palm oval, and turned a degrees clockwise from straight up: a = 0 ends at
        // (224,60), a = 40 ends at (288,83) after int truncation, and negative angles lean left.
        // With no angles there is no hand, and x below 224 is painted red over the background.
        BufferedImage img = new BufferedImage(448, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(40, 90, 60));
        g.fillRect(0, 0, 448, 256);
        if (fingers.length > 0) {
            g.setColor(new Color(225, 172, 140));
            g.fillOval(190, 126, 68, 68);
            g.fillRect(198, 160, 52, 96);
            g.setStroke(new BasicStroke(16, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            for (int a : fingers) {
                g.drawLine(224, 160, (int) (224 + 100 * Math.sin(Math.toRadians(a))), (int) (160 - 100 * Math.cos(Math.toRadians(a))));
            }
        } else {
            g.setColor(Color.RED);
            g.fillRect(0, 0, 224, 256);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    public static Drawn drawn(View surface) {
        // This works only while DrawnSurface shadows SurfaceView; otherwise the cast fails.
        return (Drawn) ((SurfaceView) surface).getHolder();
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField searches only the owner's runtime class, so a field declared in a
            // superclass is not found and the call ends in an AssertionError. T is an unchecked
            // cast to whatever type the caller assigns to.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void close() {
        // The rig's surfaces run callbacks only through created() and destroyed(), so the path
        // view's surface is ended by hand before the activity goes; destroyed() does nothing for a
        // surface that was never created.
        drawn(activity.findViewById(R.id.farui_trackView)).destroyed();
        controller.pause().stop().destroy();
        planeSide.close();
    }

    /** A surface's holder whose canvases record the bitmaps drawn and where, and count the arcs. */
    public static class Drawn extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * Thread-safe lists and a volatile count are used because drawing can run off the test
         * thread while tests read these.
         */
        public final List<Bitmap> bitmaps = new CopyOnWriteArrayList<>();
        public final List<Rect> places = new CopyOnWriteArrayList<>();
        public volatile int arcs;

        /**
         * Set by created(), so destroyed() calls surfaceDestroyed only after a matching
         * surfaceCreated.
         */
        private boolean live;

        public void created() {
            live = true;
            for (SurfaceHolder.Callback callback : getCallbacks()) callback.surfaceCreated(this);
        }

        public void destroyed() {
            for (SurfaceHolder.Callback callback : getCallbacks()) if (live) callback.surfaceDestroyed(this);
            live = false;
        }

        @Override
        public Canvas lockCanvas() {
            // Every lock returns a fresh recording canvas. Only the four-argument drawBitmap and
            // drawArc are recorded; any other draw goes to the plain Canvas.
            return new Canvas() {
                @Override
                public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                    bitmaps.add(bitmap);
                    // dst is copied in case the caller reuses the same Rect for its next draw.
                    places.add(new Rect(dst));
                }

                @Override
                public void drawArc(android.graphics.RectF oval, float start, float sweep, boolean center, Paint paint) {
                    arcs++;
                }
            };
        }
    }

    @Implements(SurfaceView.class)
    public static class DrawnSurface extends ShadowSurfaceView {
        /**
         * Each shadowed SurfaceView keeps a single holder, so repeated getHolder() calls return
         * the same recorder.
         */
        private final Drawn holder = new Drawn();

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }
}
