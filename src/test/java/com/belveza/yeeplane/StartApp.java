/*
 * start() first brings up PlaneStandIn and RTCamera, points the stored IP, Const's addresses and
 * the p2p.host property at loopback, sets the Wi-Fi state and binds UFOService, and only then
 * opens the launcher screen, so the screen's first connections find all of them ready. Each screen
 * then goes through open, idle and write: open builds and resumes the activity an intent names,
 * idle lets real time and looper time pass together, and write dumps the view tree as text and
 * renders it to a 1280x720 PNG.
 */
package com.belveza.yeeplane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.UFOService;
import com.bravador.RTCamera;
import com.dormenix.other.SharedPreferenceUtils;
import com.drasatix.Const;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.ArrayList;

import fpvht.PlaneStandIn;

/**
 * The start command (README): launches the app the way Android does, from the manifest's launcher
 * intent, in Robolectric, beside the stand-ins, and writes what the home screen shows to
 * target/start/home.txt and home.png. With -Dwifi.ip=ADDRESS the phone has that Wi-Fi address, and
 * with -Dpress=start the Start button is pressed too and the flight screen it opens is written as
 * target/start/flight.txt and flight.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * The output folder can be moved with -Dstart.out; the default is relative to the working
     * directory.
     */
    private final File out = new File(System.getProperty("start.out", "target/start"));

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // stand-ins, and the settings that point the app at them
        new PlaneStandIn(Integer.getInteger("fpvht.port", 8090), Integer.getInteger("fpvht.localPort", 8091),
                10, "HT-FPV-STANDIN-1.0").start();
        RTCamera.start(null);
        SharedPreferenceUtils.setIP(app, "127.0.0.1");
        Const.sonix_ip = Const.rvs_ip = "127.0.0.1";
        System.setProperty("p2p.host", "127.0.0.1");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        String ip = System.getProperty("wifi.ip");
        // Without -Dwifi.ip Wi-Fi is off and no connection info is set.
        wifi.setWifiEnabled(ip != null);
        shadowOf(wifi).setScanResults(new ArrayList<>());
        if (ip != null) {
            // WifiInfo is made through its shadow; the address set here is what
            // getConnectionInfo().getIpAddress() then reports, as NetworkChecker reads it.
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setInetAddress(InetAddress.getByName(ip));
            shadowOf(wifi).setConnectionInfo(info);
        }
        // setupService runs the service's onCreate; the shadow then hands its onBind binder to any
        // bindService for UFOService, because Robolectric starts no real service on a bind.
        UFOService service = Robolectric.setupService(UFOService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UFOService.class), service.onBind(null));

        // The manifest's launcher activity, so the screen the app really opens first is the one
        // shown.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity home = open(launch);
        write("home", home);
        if ("start".equals(System.getProperty("press"))) {
            home.findViewById(R.id.img_home_start).performClick();
            // A second of running lets the click's work finish; the intent the home screen started
            // is then taken off its shadow and the flight screen is opened from it.
            idle(1000);
            write("flight", open(shadowOf(home).getNextStartedActivity()));
        }
    }

    private static Activity open(Intent intent) throws Exception {
        // The class comes from the intent's component, so whichever screen an intent names can be
        // opened.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle(3000);
        return activity;
    }

    /** Lets the screen and the stand-ins run for a while, as on a phone. */
    private static void idle(long millis) throws InterruptedException {
        // Each turn sleeps 20 ms of real time, letting socket threads run, and moves the main
        // looper clock on by 20 ms, so delayed posts fire too; 1000 ms is about 50 turns.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    private void write(String name, Activity activity) throws Exception {
        out.mkdirs();
        View root = activity.getWindow().getDecorView();
        try (PrintWriter text = new PrintWriter(new File(out, name + ".txt"), "UTF-8")) {
            text.println(activity.getClass().getName());
            dump(root, "", text);
        }
        // Measuring and laying out at an exact 1280x720 gives the picture a fixed size whatever
        // Robolectric's display is; drawing needs the layout first.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("start: wrote " + new File(out, name + ".txt") + " and " + name + ".png");
    }

    /** One line per visible view: its class, its id and its text. */
    private static void dump(View view, String indent, PrintWriter text) {
        // A hidden or gone view is left out together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only views with a positive id get a name; NO_ID is -1.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String shown = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        text.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + shown);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ", text);
            }
        }
    }
}
