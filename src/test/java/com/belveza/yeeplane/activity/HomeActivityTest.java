/*
 * The tests build screens with Robolectric, click their views and check the intent each click
 * starts through the activity's shadow, without running the screen that intent names. wifi() sets
 * the phone's Wi-Fi through WifiManager's shadow and is shared with SettingActivityTest;
 * clickStart combines it with a fresh HomeActivity and a Start click.
 */
package com.belveza.yeeplane.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.belveza.yeeplane.R;
import com.belveza.yeeplane.activity.fpvHT.ControlActivity;
import com.belveza.yeeplane.utils.SaveData;
import com.belveza.yeeplane.utils.SoundPlayUtils;
import com.dormenix.ui.RtLivePlayActivity;
import com.dormenix.ui.fileui.RtFilePhoneImageActivity;
import com.dormenix.ui.fileui.RtFilePhoneVideoActivity;
import com.example.yeelens.activity.PlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** Gives the phone a Wi-Fi address, or turns Wi-Fi off for null. */
    static void wifi(String ip) throws Exception {
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // For null only Wi-Fi is turned off; connection info set by an earlier call is left in
        // place.
        wifiManager.setWifiEnabled(ip != null);
        if (ip != null) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setInetAddress(InetAddress.getByName(ip));
            shadowOf(wifiManager).setConnectionInfo(info);
        }
    }

    private static Intent clickStart(String ip) throws Exception {
        wifi(ip);
        // A new HomeActivity on each call, so no state from an earlier click carries over in the
        // activity itself.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.img_home_start).performClick();
        // Half a second of looper time lets work the click posts with a delay run before the
        // started intent is read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Takes the intent off the shadow's queue; it is null if the click started nothing.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void startShowsTheVersionAndAsksForThePermissions() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("v1.0", ((TextView) home.findViewById(R.id.farui_tv_version)).getText().toString());
        // The permissions asked for when the screen is created must include RECORD_AUDIO.
        assertTrue(Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void startPicksTheFlightScreenByTheWifiAddressAndPlaysTheClick() throws Exception {
        // Ringing is on, so the click is expected to play R.raw.ding on the shadowed SoundPool.
        SaveData.setRing(true);
        assertEquals(ControlActivity.class.getName(), clickStart("192.168.51.20").getComponent().getClassName());
        assertTrue(shadowOf(SoundPlayUtils.mSoundPlayer).wasResourcePlayed(R.raw.ding));
        assertEquals(PlayActivity.class.getName(), clickStart("192.168.1.33").getComponent().getClassName());
        assertEquals(RtLivePlayActivity.class.getName(), clickStart("192.168.99.2").getComponent().getClassName());
        assertEquals(RtLivePlayActivity.class.getName(), clickStart(null).getComponent().getClassName());
    }

    @Test
    public void helpPagesPageThrough() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ViewPager pager = help.findViewById(R.id.viewPager);
        help.findViewById(R.id.help_down).performClick();
        help.findViewById(R.id.help_down).performClick();
        help.findViewById(R.id.help_down).performClick();
        // ViewPager stops at its last page, so three clicks landing on item 2 means three pages:
        // 0, then 1, then 2, then 2 again.
        assertEquals(2, pager.getCurrentItem());
        help.findViewById(R.id.help_up).performClick();
        assertEquals(1, pager.getCurrentItem());
        help.findViewById(R.id.back).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void filePickersLeadToThePhoneMediaAndBackToTheRtLiveScreen() {
        Activity from = Robolectric.buildActivity(FileFromPickActivity.class).setup().get();
        from.findViewById(R.id.iv_local_photo).performClick();
        Intent pick = shadowOf(from).getNextStartedActivity();
        assertEquals(FileMediaPickActivity.class.getName(), pick.getComponent().getClassName());
        // The default given here is true, so the check passes only if the extra is present and
        // false.
        assertFalse(pick.getBooleanExtra("isLocal", true));

        // With activityName "rt" the picker's back is expected to start RtLivePlayActivity rather
        // than only finishing.
        pick.putExtra("activityName", "rt");
        Activity media = Robolectric.buildActivity(FileMediaPickActivity.class, pick).setup().get();
        media.findViewById(R.id.iv_remote_video).performClick();
        // Each click's intent is taken off the queue in turn, so the video and photo checks do not
        // see each other's intent.
        assertEquals(RtFilePhoneVideoActivity.class.getName(), shadowOf(media).getNextStartedActivity().getComponent().getClassName());
        media.findViewById(R.id.iv_remote_photo).performClick();
        assertEquals(RtFilePhoneImageActivity.class.getName(), shadowOf(media).getNextStartedActivity().getComponent().getClassName());
        media.findViewById(R.id.back).performClick();
        Intent back = shadowOf(media).getNextStartedActivity();
        assertNotNull(back);
        assertEquals(RtLivePlayActivity.class.getName(), back.getComponent().getClassName());
    }
}
