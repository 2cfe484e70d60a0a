/*
 * Checks the bit helpers and the static flag word they maintain.
 */
package com.belveza.yeeplane.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ControlUtilTest {

    @Test
    public void flagBitsAreIndexedFromTheLeastSignificantBit() {
        // byte2Binary lists bits most significant first, so 0x05 gives ...0101. bit2Byte counts
        // from bit 0: setting bit 4 of 0x05 gives 0x15, and clearing bit 2 gives 0x01.
        assertArrayEquals(new int[]{0, 0, 0, 0, 0, 1, 0, 1}, ControlUtil.byte2Binary((byte) 0x05));
        assertEquals((byte) 0x15, ControlUtil.bit2Byte((byte) 0x05, 4, 1));
        assertEquals((byte) 0x01, ControlUtil.bit2Byte((byte) 0x05, 2, 0));
        assertEquals((byte) 0x80, ControlUtil.bit2Byte((byte) 0, 7, 1));
    }

    @Test
    public void headlessTogglesBitFourAndFlyBackSetsBitFive() {
        // CONTROL_FLAG is static and outlives a test, so it is reset first. setFlyNoHead flips bit
        // 4 and returns the new state, and its second flip leaves fly-back's bit 5 alone: 0x30
        // becomes 0x20.
        ControlUtil.CONTROL_FLAG = 0;
        assertTrue(ControlUtil.setFlyNoHead());
        assertEquals(0x10, ControlUtil.CONTROL_FLAG);
        ControlUtil.setFlyBack(true);
        assertEquals(0x30, ControlUtil.CONTROL_FLAG);
        assertFalse(ControlUtil.setFlyNoHead());
        assertEquals(0x20, ControlUtil.CONTROL_FLAG);
    }
}
