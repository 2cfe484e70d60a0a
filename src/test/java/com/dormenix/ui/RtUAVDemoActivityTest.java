/*
 * Drives the demo screen's connect, send, stop and disconnect buttons against UAVListener, a
 * loopback listener that collects the frames it receives in static lists. sendOver holds the
 * shared sequence for one protocol. It checks that frames arrive while sending, that no more
 * arrive after stop, and that the first one matches FRAME. The first test runs that sequence once
 * over TCP and once over UDP on the same connection settings. The second test checks that an empty
 * port makes connecting fail, and that an empty or zero interval never starts sending.
 */
package com.dormenix.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravador.UAVListener;
import com.rt_ufo_together.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RtUAVDemoActivityTest {

    /**
     * The exact bytes each sent frame must carry; only the first received frame is compared with
     * it.
     */
    static final byte[] FRAME = {(byte) 0xCC, (byte) 128, (byte) 128, (byte) 128, (byte) 128, 2, 80, 80, 80, 82, 51};

    /** Connects with the checked protocol, sends for a while, stops (no more frames), disconnects. */
    static void sendOver(RtUAVDemoActivity a, int protocol, List<byte[]> frames) throws InterruptedException {
        a.radioGroup.check(protocol);
        a.btn_conn.performClick();
        assertTrue(a.btn_disConn.isEnabled());
        a.btn_send.performClick();
        // Polls for up to 200 × 20 ms = 4 s until three frames have arrived; at the 20 ms interval
        // the tests type, that is about 60 ms of sending.
        for (int i = 0; i < 200 && frames.size() < 3; i++) Thread.sleep(20);
        a.btn_stop.performClick();
        // The 100 ms pause lets frames already in flight land before counting. If nothing new
        // arrives in the next 200 ms, the sender really stopped.
        Thread.sleep(100);
        int sent = frames.size();
        Thread.sleep(200);
        assertEquals(sent, frames.size());
        assertTrue(sent >= 3);
        assertArrayEquals(FRAME, frames.get(0));
        a.btn_disConn.performClick();
        assertTrue(a.btn_conn.isEnabled());
    }

    @Test
    public void sendsTheFrameOnTheTypedIntervalOverTcpAndUdp() throws Exception {
        // Port 0 lets the listener take any free port; the port it actually bound is returned and
        // typed into the port field.
        int port = UAVListener.start(0);
        ActivityController<RtUAVDemoActivity> c = Robolectric.buildActivity(RtUAVDemoActivity.class).setup();
        RtUAVDemoActivity a = c.get();
        a.tv_ip.setText("127.0.0.1");
        a.tv_port.setText("" + port);
        a.et_space.setText("20");
        // The frame lists are static and outlive earlier tests, so they are emptied before
        // anything is counted.
        UAVListener.tcpFrames.clear();
        UAVListener.udpFrames.clear();
        sendOver(a, R.id.rb_tcp, UAVListener.tcpFrames);
        // The same connection settings are reused with the other radio button, so the second run
        // differs only in protocol.
        sendOver(a, R.id.rb_upd, UAVListener.udpFrames);
        c.destroy();
    }

    @Test
    public void anEmptyPortFailsToConnectAndAnEmptyOrZeroIntervalSendsNothing() throws Exception {
        int port = UAVListener.start(0);
        ActivityController<RtUAVDemoActivity> c = Robolectric.buildActivity(RtUAVDemoActivity.class).setup();
        RtUAVDemoActivity a = c.get();
        a.tv_ip.setText("127.0.0.1");
        // The port field is still empty here, so connecting must fail with the expected toast and
        // leave the connect button enabled.
        a.btn_conn.performClick();
        assertEquals("连接失败", ShadowToast.getTextOfLatestToast());
        assertTrue(a.btn_conn.isEnabled());
        a.tv_port.setText("" + port);
        a.btn_conn.performClick();
        // Both an empty and a zero interval must leave send enabled and stop disabled, which shows
        // that sending never began.
        for (String interval : new String[]{"", "0"}) {
            a.et_space.setText(interval);
            a.btn_send.performClick();
            assertTrue(a.btn_send.isEnabled());
            assertFalse(a.btn_stop.isEnabled());
        }
        c.destroy();
    }
}
