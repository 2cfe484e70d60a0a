package com.dormenix.ui.fileui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.UFOService;
import com.bravador.Mp4File;
import com.bravador.RTCamera;
import com.bravador.RTDeviceCmd;
import com.dormenix.other.SharedPreferenceUtils;
import com.drasatix.Const;
import com.rt_ufo_together.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Test rig: the camera stand-in on loopback with a card folder the test fills, the app pointed at it. */
public class RtCardRig {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the camera with this card (null = none), points the app at it and binds UFOService to it. */
    public static void camera(File card) throws Exception {
        // a reply an earlier test left in flight stalls the bus's main-thread poster: a fresh bus
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // The property holds "0" while the camera starts, then takes the port that start returned.
        System.setProperty("rt.camera.port", "0");
        System.setProperty("rt.camera.port", "" + RTCamera.start(card));
        SharedPreferenceUtils.setIP(app(), "127.0.0.1");
        // Both camera addresses point at loopback, where RTCamera listens.
        Const.sonix_ip = Const.rvs_ip = "127.0.0.1";
        phoneFolders();
        // The old link is dropped first, so the wait below only passes on a link to this test's
        // camera.
        RTDeviceCmd.disConnectSocket(); // an earlier test's link
        UFOService service = Robolectric.setupService(UFOService.class);
        // Any bind to UFOService now gets this instance, so screens that bind it reach this test's
        // camera.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), UFOService.class), service.onBind(null));
        // This returns only once the link is up, and fails the test after 20 s.
        waitFor(RTDeviceCmd::checkConnectState);
    }

    /** The app's media folders under this test's files dir (FileProvider keeps the roots of the first). */
    static void phoneFolders() {
        // The share paths and gallery toasts that the tests assert expect these folder names.
        Const.setFileFolder("RuntopUFO", "phone_record", "phone_snapshot", "DCIM/RuntopUFO/RuntopUFO");
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Runs the main looper (its clock a little behind real time) until the condition holds; 20 s at most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The limit is measured on the wall clock, because the looper only moves 10 ms per pass
        // while other threads do the work.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The real sleep gives camera and loader threads time to answer between passes.
            Thread.sleep(5);
        }
    }

    /** The width of the picture a grid cell (or an image view) shows, -1 for none. */
    static int shownWidth(View v) {
        ImageView image = v instanceof ImageView ? (ImageView) v : v.findViewById(R.id.imageView);
        // A view that is still empty, or holds a drawable that is not a bitmap, gives -1, so
        // callers keep polling.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : -1;
    }

    /** An MP4 as the camera's recorders write it: frames of 160x90 at 25 a second. */
    static File mp4(File f, int frames) throws Exception {
        Mp4File m = new Mp4File(f);
        // At 25 frames a second, 50 frames make 2 s.
        for (int i = 0; i < frames; i++) {
            // Each frame is its text line plus 144 zero bytes. For example, "frame 0 160x90\n" is
            // 15 bytes, so the frame is 159 bytes.
            byte[] frame = new byte[("frame " + i + " 160x90\n").length() + 144];
            System.arraycopy(("frame " + i + " 160x90\n").getBytes(), 0, frame, 0, frame.length - 144);
            m.add(frame);
        }
        m.close();
        return f;
    }

    static File jpeg(File f, int w, int h) throws Exception {
        f.getParentFile().mkdirs();
        // This writes an all-black JPEG of the given size. The mkdirs above is needed because
        // ImageIO does not create folders.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    /** The camera's reply types the app receives. */
    public static class Replies {
        /**
         * Events can be delivered on the posting thread, so a copy-on-write list lets the test
         * read it while entries are added.
         */
        public final List<String> types = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onEvent(Bundle b) throws Exception {
            String text = b.getString("socket_msg_receive");
            // Bundles without a received message are skipped. A message without "type" makes
            // getString throw.
            if (text != null) types.add(new JSONObject(text).getString("type"));
        }
    }
}
