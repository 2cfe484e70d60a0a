/*
 * Checks the bytes the flight link sends: command framing, the eight-byte control frame with its
 * XOR checksum, stick scaling by speed, the throttle dead zone and the take-off pulse. It also
 * checks that a command committed to ReliableCommandSender at the moment it is about to wait on
 * its queue still reaches the socket.
 */
package com.belveza.yeeplane.activity.fpvHT.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belveza.yeeplane.activity.fpvHT.FpvExtrasRig;
import com.belveza.yeeplane.activity.fpvHT.udp.UdpSendSocket;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlFrameTest {

    @Test
    public void commandIsTypeByteThenPayload() {
        // A handshake is the lone type byte 0xff; a camera command is its type byte followed by
        // its payload, here 0x01 and 0x01.
        assertArrayEquals(new byte[]{(byte) 0xff}, CtrlCommand.newHandshakeCmd().getBytes());
        CtrlCommand cmd = new CtrlCommand.Builder().setType(CtrlCommand.CMD_TYPE_CAMERA)
                .setPayload(CtrlCommand.CMD_ENABLE_CAMERA).create();
        assertArrayEquals(new byte[]{0x01, 0x01}, cmd.getBytes());
    }

    @Test
    public void neutralFrameHasHeaderChecksumAndTail() {
        // As checked here, the frame is 0x66, four channel bytes, a flag byte, the XOR of those
        // five, then 0x99; 128^128^0^128^0x40 gives 0xC0.
        byte[] frame = new PlaneStatus().getBytes();
        // sticks centred, throttle 0, light on (bit 6)
        assertArrayEquals(new byte[]{0x66, (byte) 128, (byte) 128, 0, (byte) 128, 0x40,
                (byte) (128 ^ 128 ^ 0 ^ 128 ^ 0x40), (byte) 0x99}, frame);
    }

    @Test
    public void speedScalesTheStickAndThrottleHasADeadZone() {
        PlaneStatus status = new PlaneStatus();
        status.setPitch(0);
        status.setThrottle(16);
        // Pitch 0 moves byte 2 by 38 from the centre 128 at speed 0, and all the way to 255 at
        // speed 2.
        assertEquals((byte) 166, status.getBytes()[2]);   // 30% at speed 0
        // Throttle 16 still sends 0, while 17 passes through as 17.
        assertEquals(0, status.getBytes()[3]);
        status.setSpeed(2);
        status.setThrottle(17);
        assertEquals((byte) 255, status.getBytes()[2]);
        assertEquals(17, status.getBytes()[3]);
    }

    @Test
    public void aCommandCommittedAsTheSenderIsAboutToWaitIsStillSent() throws Exception {
        List<CtrlCommand> sent = new CopyOnWriteArrayList<>();
        // The socket stub records commands instead of sending them; the list is copy-on-write
        // because the sender thread adds to it while the test thread reads it.
        ReliableCommandSender sender = new ReliableCommandSender(5, new UdpSendSocket(null) {
            @Override
            public void submitCmd(CtrlCommand cmd) {
                sent.add(cmd);
            }
        });
        Object queue = FpvExtrasRig.field(sender, "requestQueue");
        synchronized (queue) { // the sender has seen an empty queue and waits for its lock
            sender.start();
            // Waits until some thread is BLOCKED with a ReliableCommandSender frame on its stack,
            // meaning the sender is stuck entering the queue monitor held here; the commit then
            // lands before the sender can wait.
            for (long end = System.currentTimeMillis() + 10000; !Thread.getAllStackTraces().entrySet().stream()
                    .anyMatch(t -> t.getKey().getState() == Thread.State.BLOCKED && Arrays.stream(t.getValue())
                            .anyMatch(f -> f.getClassName().startsWith(ReliableCommandSender.class.getName()))); Thread.sleep(5)) {
                assertTrue(System.currentTimeMillis() < end);
            }
            sender.commitCommand(ReliableCommandSender.SendingRequest.newNormalSendRequest(CtrlCommand.newHandshakeCmd(), null));
        }
        // The handshake must reach the socket within 10 s; a lost wake-up would leave the list
        // empty.
        for (long end = System.currentTimeMillis() + 10000; sent.isEmpty(); Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        sender.stop();
    }

    @Test
    public void takeOffIsAPulseHeldForKeyHoldTimeFrames() {
        PlaneStatus status = new PlaneStatus();
        status.flipOneKeyTakeOff();
        // Each getBytes call uses up one frame of the hold: bit 0 of the flag byte stays set
        // (0x41) for KEY_HOLD_TIME calls, and the next call shows plain 0x40.
        for (int i = 0; i < PlaneStatus.KEY_HOLD_TIME; i++) {
            assertEquals(0x41, status.getBytes()[5]);
        }
        assertEquals(0x40, status.getBytes()[5]);
    }
}
