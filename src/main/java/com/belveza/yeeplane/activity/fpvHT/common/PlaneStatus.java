/*
 * Holds the latest stick, trim, speed and switch values, and encodes them into a control frame on
 * each getBytes() call. With protocol 0, the value set here, it produces an 8-byte frame with
 * speed scaling, trim offsets and an XOR check byte. The same call advances hold counters, so
 * pulse bits clear themselves after a fixed number of frames. Protocol 1 builds a frame bounded by
 * 0xAA with an additive checksum and byte stuffing. The setters and getBytes synchronize on the
 * instance, so UI-thread writes and sender-thread reads do not interleave.
 */
package com.belveza.yeeplane.activity.fpvHT.common;

import java.util.ArrayList;
import java.util.List;

public class PlaneStatus {

    /**
     * Both are counted in getBytes calls. At the controller's 20-40 ms interval, 25 frames last
     * about 0.5-1 s and 12 frames about 0.24-0.48 s.
     */
    public static final int KEY_HOLD_TIME = 25;
    public static final int FLIP_HOLD_TIME = 12;
    /**
     * Action codes that PlaneController.onAction matches to the flip methods below.
     */
    public static final int FLIP = 0;
    public static final int RETURN = 1;
    public static final int PRE_TURN = 2;
    public static final int TAKEOFF = 3;
    public static final int LAND = 4;
    public static final int STOP = 5;
    public static final int ADJUST_GYROSCOPE = 6;
    public static final int FLIP_ONCE = 7;
    /**
     * Values for flipDir. The constructor and the flip-once expiry use -1, meaning no axis is
     * overridden.
     */
    public static final int FLIP_DIR_ROLL = 0;
    public static final int FLIP_DIR_PITCH = 1;

    // 0: 8-byte frame (default), 1: escaped frame with checksum
    private int protocol = 0;

    /**
     * Stick axes on a 0..255 scale. Roll, pitch and yaw centre at 128, and throttle rests at 0.
     */
    private int roll;
    private int pitch;
    private int yaw;
    private int throttle;
    /**
     * Trims are stored offset by 24, so 24 means no trim in finalVal and trimmedYAW.
     */
    private int yawTrim;
    private int rollTrim;
    private int pitchTrim;
    private int speed;

    private int oneKeyPreTurn;
    private int oneKeyTakeOff;
    private int oneKeyLand;
    private int oneKeyStop;
    private int oneKeyReturn;
    private int oneKeyFlip;
    private int oneKeyAdjust;
    private int flipOnceHoldCnt;
    private int oneKeyTakeOffHoldCnt;
    private int oneKeyLandHoldCnt;
    private int oneKeyStopHoldCnt;
    private int oneKeyAdjustHoldCnt;

    private int yawRotate;
    private int headless;
    private int lightON;
    private int altHold;

    private int flipOnce;
    private int flipDir;
    private int flipSubDir;

    public PlaneStatus() {
        yawRotate = 0;
        headless = 0;
        flipOnce = 0;
        flipDir = -1;
        lightON = 1;
        altHold = 0;
        speed = 0;
        oneKeyAdjust = 0;
        oneKeyFlip = 0;
        pitch = 128;
        roll = 128;
        yaw = 128;
        // Saved trims are shifted by +24 into the stored range.
        yawTrim = GlobalSettings.getYawTrim() + 24;
        rollTrim = GlobalSettings.getRollTrim() + 24;
        pitchTrim = GlobalSettings.getPitchTrim() + 24;
        throttle = 0;
        oneKeyStop = 0;
        oneKeyPreTurn = 0;
        oneKeyReturn = 0;
        oneKeyTakeOff = 0;
        oneKeyLand = 0;
    }

    public byte[] getBytes() {
        synchronized (this) {
            if (protocol == 1) {
                byte[] planeCtrl = new byte[]{
                        (byte) 0xAA,                                // header, constant 0xAA
                        (byte) 0,                                   // checksum

                        (byte) 0x50,    // "P",                     // identification
                        (byte) 8,                                   // length, here = 8
                        (byte) (roll & 0xFF),                       // roll
                        (byte) (pitch & 0xFF),                      // pitch
                        (byte) (yaw & 0xFF),                        // yaw
                        (byte) (throttle & 0xFF),                   // throttle
                        (byte) ((byte) (rollTrim & 0x3F)),          // roll trim
                        (byte) (((byte) (speed & 0x03)) << 6  // speed type
                                | (byte) (pitchTrim & 0x3F)),       // pitch trim
                        (byte) ((oneKeyPreTurn & 0x01) << 7 |       // oneKeyPreTurn switch
                                (oneKeyTakeOff & 0x01) << 6 |       // oneKeyTakeOff pulse
                                (oneKeyLand & 0x01) << 5 |          // oneKeyLand pulse
                                (oneKeyStop & 0x01) << 4 |          // oneKeyStop pulse
                                (oneKeyReturn & 0x01) << 3 |        // oneKeyReturn pulse
                                (oneKeyFlip & 0x01) << 2 |          // oneKeyFlip pulse
                                (headless & 0x01) << 1 |            // headless mode
                                (yawRotate & 0x01)),                // yawRotate switch
                        (byte) ((lightON & 0xFF) << 7 |             // light ON
                                (altHold & 0x01) << 6 |             // altitude hold
                                (oneKeyAdjust & 0x01) << 5),        // oneKeyAdjust pulse
                        (byte) 0xAA,                                // tailer
                };
                // Sums the signed bytes from the identification byte through the last data byte,
                // skipping the header, the checksum slot and the tail, and keeps the low 8 bits.
                int sum = 0;
                for (int i = 2; i != planeCtrl.length - 1; ++i) {
                    sum += planeCtrl[i];
                }
                planeCtrl[1] = (byte) (sum & 0xFF);
                // Escaping runs after the checksum is filled in, so a checksum of 0xAA or 0xA5 is
                // also stuffed.
                return escape(planeCtrl);
            } else if (protocol == 0) {
                byte[] planeCtrl = new byte[8];
                planeCtrl[0] = 0x66;                                                            // header
                // While a roll flip is active, flipSubDir is sent as-is in place of the scaled and
                // trimmed stick value.
                planeCtrl[1] = (byte) ((flipDir == FLIP_DIR_ROLL ? flipSubDir : finalVal(roll, rollTrim, false)) & 0xFF);    // roll
                planeCtrl[2] = (byte) ((flipDir == FLIP_DIR_PITCH ? flipSubDir : finalVal(pitch, pitchTrim, true)) & 0xFF);   // pitch
                // Throttle values of 16 or less are sent as 0, giving a dead zone at the bottom of
                // the stick.
                planeCtrl[3] = (byte) ((throttle > 16 ? throttle : 0) & 0xFF);                  // throttle
                planeCtrl[4] = (byte) (trimmedYAW() & 0xFF);                                    // yaw
                // altHold, oneKeyPreTurn, oneKeyFlip and yawRotate are not carried in this format,
                // and only the low bit of lightON is used.
                planeCtrl[5] = (byte) ((oneKeyAdjust & 0x01) << 7 |                         // oneKeyAdjust pulse
                        (lightON & 0x01) << 6 |                             // light ON
                        (oneKeyReturn & 0x01) << 5 |                        // oneKeyReturn
                        (headless & 0x01) << 4 |                            // oneKeyHeadless
                        (flipOnce & 0x01) << 3 |                            // flip once
                        (oneKeyStop & 0x01) << 2 |                          // oneKeyStop
                        (oneKeyLand & 0x01) << 1 |                          // oneKeyLand
                        (oneKeyTakeOff & 0x01));                            // oneKeyTakeOff
                // The check byte is the XOR of bytes 1-5, leaving out the 0x66 header and 0x99
                // tail.
                planeCtrl[6] = (byte) (planeCtrl[1] ^ planeCtrl[2] ^ planeCtrl[3] ^ planeCtrl[4] ^ planeCtrl[5]);
                planeCtrl[7] = (byte) (0x99);
                // The frame is encoded before the counter is incremented. After flipOneKeyLand,
                // exactly 25 frames carry the bit (count 1 through 25) before it clears. Toggling
                // again while set clears it early.
                if (oneKeyLand == 1 && ++oneKeyLandHoldCnt >= KEY_HOLD_TIME) {
                    oneKeyLand = 0;
                }
                if (oneKeyTakeOff == 1 && ++oneKeyTakeOffHoldCnt >= KEY_HOLD_TIME) {
                    oneKeyTakeOff = 0;
                }
                if (oneKeyStop == 1 && ++oneKeyStopHoldCnt >= KEY_HOLD_TIME) {
                    oneKeyStop = 0;
                }
                if (oneKeyAdjust == 1 && ++oneKeyAdjustHoldCnt >= KEY_HOLD_TIME) {
                    oneKeyAdjust = 0;
                }
                // Clearing flipDir along with flipOnce returns roll and pitch to stick control
                // after 12 frames.
                if (flipOnce == 1 && ++flipOnceHoldCnt >= FLIP_HOLD_TIME) {
                    flipOnce = 0;
                    flipDir = -1;
                }
                return planeCtrl;
            } else {
                return null;
            }
        }
    }

    /**
     * The first and last bytes (both 0xAA) are copied unchanged. Inside them, 0xAA becomes A5 5A
     * and 0xA5 becomes A5 55, so each such byte lengthens the frame by one.
     */
    private byte[] escape(byte[] planeCtrl) {
        List<Byte> planeCtrlByteList = new ArrayList<>();
        planeCtrlByteList.add(planeCtrl[0]);
        for (int i = 1; i != planeCtrl.length - 1; ++i) {
            if (planeCtrl[i] == (byte) 0xAA) {
                planeCtrlByteList.add((byte) 0xA5);
                planeCtrlByteList.add((byte) 0x5A);
            } else if (planeCtrl[i] == (byte) 0xA5) {
                planeCtrlByteList.add((byte) 0xA5);
                planeCtrlByteList.add((byte) 0x55);
            } else {
                planeCtrlByteList.add(planeCtrl[i]);
            }
        }
        planeCtrlByteList.add(planeCtrl[planeCtrl.length - 1]);
        byte[] escapedPlaneCtrl = new byte[planeCtrlByteList.size()];
        for (int i = 0; i != planeCtrlByteList.size(); ++i) {
            escapedPlaneCtrl[i] = planeCtrlByteList.get(i);
        }
        return escapedPlaneCtrl;
    }

    /**
     * Speed 0 scales the deviation from 128 to 3/10, speed 1 to 6/10 and speed 2 keeps it whole.
     * Any other speed skips centring and inversion entirely. For example, roll 192 at speed 0
     * gives 64*3/10 = 19, so 147. A rollTrim of 30 adds 6 for 153. For pitch the deviation and the
     * trim sign are both inverted.
     */
    private int finalVal(int val, int trim, boolean pitchOrThrottle) {
        switch (speed) {
            case 0:
                val = (pitchOrThrottle) ? (128 - val) : (val - 128);
                val = val * 3 / 10;
                val = 128 + val;
                break;
            case 1:
                val = (pitchOrThrottle) ? (128 - val) : (val - 128);
                val = val * 6 / 10;
                val = 128 + val;
                break;
            case 2:
                val = (pitchOrThrottle) ? (128 - val) : (val - 128);
                val = 128 + val;
                break;
        }
        val += pitchOrThrottle ? ((24 - trim)) : (trim - 24);
        if (val < 0) {
            val = 0;
        } else if (val > 255) {
            val = 255;
        }
        return val;
    }

    /**
     * Yaw gets no speed scaling, but twice the trim offset. For example, yawTrim 20 shifts yaw by
     * -8 before clamping to 0..255.
     */
    private int trimmedYAW() {
        int val = this.yaw;
        val += 2 * (yawTrim - 24);
        if (val < 0) {
            val = 0;
        } else if (val > 255) {
            val = 255;
        }
        return val;
    }

    /**
     * The setters store values unchecked. Range handling happens only when getBytes encodes them.
     */
    public void setRoll(int roll) {
        synchronized (this) {
            this.roll = roll;
        }
    }

    public void setPitch(int pitch) {
        synchronized (this) {
            this.pitch = pitch;
        }
    }

    public void setYaw(int yaw) {
        synchronized (this) {
            this.yaw = yaw;
        }
    }

    public void setThrottle(int throttle) {
        synchronized (this) {
            this.throttle = throttle;
        }
    }

    public void setYawTrim(int yawTrim) {
        synchronized (this) {
            this.yawTrim = yawTrim;
        }
    }

    public void setRollTrim(int rollTrim) {
        synchronized (this) {
            this.rollTrim = rollTrim;
        }
    }

    public void setPitchTrim(int pitchTrim) {
        synchronized (this) {
            this.pitchTrim = pitchTrim;
        }
    }

    public void setSpeed(int speed) {
        synchronized (this) {
            this.speed = speed;
        }
    }

    /**
     * This toggle has no hold counter and only appears in protocol 1 frames.
     */
    public void flipOneKeyPreTurn() {
        synchronized (this) {
            oneKeyPreTurn ^= 0x1;
        }
    }

    public void flipOneKeyTakeOff() {
        synchronized (this) {
            oneKeyTakeOff ^= 0x1;
            oneKeyTakeOffHoldCnt = 0;
        }
    }

    public void flipOneKeyLand() {
        synchronized (this) {
            oneKeyLand ^= 0x1;
            oneKeyLandHoldCnt = 0;
        }
    }

    public void flipOneKeyStop() {
        synchronized (this) {
            oneKeyStop ^= 0x1;
            oneKeyStopHoldCnt = 0;
        }
    }

    /**
     * There is no hold counter, so the bit stays set until toggled again or replaced by
     * setOneKeyReturn.
     */
    public void flipOneKeyReturn() {
        synchronized (this) {
            oneKeyReturn ^= 0x1;
        }
    }

    public void flipOneKeyFlip() {
        synchronized (this) {
            oneKeyFlip ^= 0x1;
        }
    }

    /**
     * flipDir is left unchanged, so unless flip() set an axis the sticks still drive roll and
     * pitch during the pulse.
     */
    public void flipOnce() {
        synchronized (this) {
            flipOnce = 1;
            flipOnceHoldCnt = 0;
        }
    }

    public void flipOneKeyAdjust() {
        synchronized (this) {
            oneKeyAdjust ^= 0x1;
            oneKeyAdjustHoldCnt = 0;
        }
    }

    public void setYawRotate(int yawRotate) {
        synchronized (this) {
            this.yawRotate = yawRotate;
        }
    }

    public void setHeadless(int headless) {
        synchronized (this) {
            this.headless = headless;
        }
    }

    /**
     * The chosen axis sends value directly for FLIP_HOLD_TIME frames. A direction other than 0 or
     * 1 overrides no axis.
     */
    public void flip(int direction, int value) {
        synchronized (this) {
            flipOnce = 1;
            flipDir = direction;
            flipSubDir = value;
            flipOnceHoldCnt = 0;
        }
    }

    /**
     * Protocol 0 sends only bit 0 of this value, while protocol 1 shifts the whole value left by
     * 7.
     */
    public void setLightON(int lightON) {
        synchronized (this) {
            this.lightON = lightON;
        }
    }

    public void setAltHold(int altHold) {
        synchronized (this) {
            this.altHold = altHold;
        }
    }

    public void setOneKeyReturn(int oneKeyReturn) {
        synchronized (this) {
            this.oneKeyReturn = oneKeyReturn;
        }
    }

}
