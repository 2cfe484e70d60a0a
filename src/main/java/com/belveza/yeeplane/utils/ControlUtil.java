/*
 * Holds control-channel ranges and a shared flag byte whose bits encode commands. Bits are
 * numbered from the least significant, bit 0, upwards; momentary commands set a bit that a
 * ControlThread clears about a second later, while toggles keep their bit until changed. Each
 * write to CONTROL_FLAG in this class happens under the class lock, either in a synchronized
 * static method or in the timer's synchronized block.
 */
package com.belveza.yeeplane.utils;

import android.util.Log;

import com.belveza.yeeplane.entity.Control;

import java.math.BigInteger;

/*
 *控制指令
 *左右移动,前进后退,左右转摇头,加速
 */
public class ControlUtil {
    /**
     * Stick channels run from 0 to 255 with 128 as the centre.
     */
    public static Control CONTROL_LEFT_RIGHT = new Control(0, 128, 255);
    public static Control CONTROL_BEFORE_AFTER = new Control(0, 128, 255);
    public static Control CONTROL_LEFT_RIGHT_TURN = new Control(0, 128, 255);
    public static Control CONTROL_ACCELERATOR = new Control(0, 128, 255);

    /**
     * Trim offsets are symmetric around 0; the turn trim has twice the range of the other two.
     */
    public static Control FINE_TUNING_LEFT_RIGHT = new Control(-24, 0, 24);
    public static Control FINE_TUNING_BEFORE_AFTER = new Control(-24, 0, 24);
    public static Control FINE_TUNING_LEFT_RIGHT_TURN = new Control(-48, 0, 48);

    /**
     * Bit use: 0 up, 1 down, 2 stop, 3 360 roll, 4 headless mode, 5 return, 6 video rotation and
     * light, 7 calibration.
     */
    public static byte CONTROL_FLAG = 0; // 控制位

    /**
     * 将二进制(_B)转为byte
     * @param b0
     * @param b1
     * @param b2
     * @param b3
     * @param b4
     * @param b5
     * @param b6
     * @param b7
     * @return (byte)
     */
    public static byte binary2Byte(int b0, int b1, int b2, int b3, int b4, int b5, int b6, int b7) {
        // The eight digits form a base-2 string with b0 most significant; byteValue keeps the low
        // 8 bits, so "10000000" (128) becomes -128, and a digit other than 0 or 1 makes BigInteger
        // throw NumberFormatException.
        return new BigInteger("" + b0 + b1 + b2 + b3 + b4 + b5 + b6 + b7, 2)
                .byteValue();
    }

    /**
     * 将byte转为二进制(_B)
     * @param bit
     * @return (int[])
     */
    public static int[] byte2Binary(byte bit) {
        // Fills from the end, so x[7] is the least significant bit and x[0] the most; eight shifts
        // read each original bit once.
        int[] x = new int[8];
        for (int i = 7; i >= 0; i--) {
            x[i] = bit & 1;
            bit = (byte) (bit >> 1);
        }
        return x;
    }

    /**
     * 将字节的某位置换为0或1，然后返回该字节
     * @param b
     * @param index
     * @param bit
     * @return (byte)
     */
    public static byte bit2Byte(byte b, int index, int bit) {
        int[] x = byte2Binary(b);
        // The index counts from the least significant bit, so index 0 maps to x[7]; for b = 0,
        // index 5, bit 1, x[2] becomes 1, giving 00100000, which is 32.
        x[x.length - 1 - index] = bit;
        return binary2Byte(x[0], x[1], x[2], x[3], x[4], x[5], x[6], x[7]);
    }

    /**
     * 停止
     */
    public static void setFlyStop() {
        setBitAutoChange(2);
    }

    /**
     * 向上升
     */
    public static void setFlyUp() {
        setBitAutoChange(0);
    }

    /**
     * 向下降
     */
    public static void setFlyDown() {
        setBitAutoChange(1);
    }

    /**
     * 返航
     * @param isFlyBack true-开, false-关
     */
    public static synchronized void setFlyBack(boolean isFlyBack) {
        CONTROL_FLAG = bit2Byte(CONTROL_FLAG, 5, isFlyBack ? 1 : 0);
    }

    public static void setRotateVideo() {
        setBitAutoChange(6);
    }

    public static void setFlyCalibration() {
        setBitAutoChange(7);
    }

    /**
     * 切换无头模式
     * @return true-开, false-关
     */
    public static synchronized boolean setFlyNoHead() {
        // x[3] is bit index 4, the same bit written below; the XOR flips it.
        int t = ControlUtil.byte2Binary(CONTROL_FLAG)[3] == 1 ? 1 : 0;
        t ^= 1;
        CONTROL_FLAG = ControlUtil.bit2Byte(CONTROL_FLAG, 4, t);
        return t == 1 ? true : false;
    }

    public static synchronized void setFlyNoHead(boolean isNoHead) {
        CONTROL_FLAG = bit2Byte(CONTROL_FLAG, 4, isNoHead ? 1 : 0);
    }

    public static synchronized void setFly360Roll(boolean is360Roll) {
        CONTROL_FLAG = bit2Byte(CONTROL_FLAG, 3, is360Roll ? 1 : 0);
    }

    /**
     * 将指定位置1，一秒后由线程自动清零；上一个线程未完成时先清掉它的位
     */
    private static synchronized void setBitAutoChange(int bit) {

        // An earlier command whose timer is still waiting has its bit cleared now, so the new
        // momentary bit replaces it instead of both being set.
        if (controlThread != null && !controlThread.isThreadDone()) {
            System.out.println("刚才的线程未完成延时" + "");
            CONTROL_FLAG = bit2Byte(CONTROL_FLAG, controlThread.getBit(), 0);
        }
        CONTROL_FLAG = bit2Byte(CONTROL_FLAG, bit, 1);

        controlThread = new ControlThread(bit);
        controlThread.start();
    }

    /**
     * Most recent timer; read and replaced only inside setBitAutoChange under the class lock.
     */
    static ControlThread controlThread;

    static class ControlThread extends java.lang.Thread implements Runnable {
        private boolean isThreadDone;// 是否过期
        private int bit;

        public int getBit() {
            return bit;
        }

        public ControlThread(int bit) {
            this.bit = bit;
            isThreadDone = false;
        }

        public boolean isThreadDone() {
            return isThreadDone;
        }

        @Override
        public void run() {
            try {
                // An interrupt only ends the wait early; the bit is still cleared below.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The read-modify-write of CONTROL_FLAG takes the setters' lock, so a change made at
            // the same moment is not lost.
            synchronized (ControlUtil.class) {
                ControlUtil.CONTROL_FLAG = bit2Byte(ControlUtil.CONTROL_FLAG, bit, 0);
            }
            // Set only after the bit has been cleared, so a true value means this timer has
            // finished its work.
            isThreadDone = true;
        }
    }

    public static synchronized void setLight(boolean isOpen) {
        // Bit 6 is the same bit that setRotateVideo pulses, and that pulse's timer sets it back to
        // 0.
        CONTROL_FLAG = bit2Byte(CONTROL_FLAG, 6, isOpen ? 1 : 0);
        Log.d("isOpen", "" + (isOpen ? 1 : 0));

    }

}
