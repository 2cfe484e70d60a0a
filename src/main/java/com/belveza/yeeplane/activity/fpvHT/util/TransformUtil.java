/*
 * Formats bytes as spaced lowercase hex and a millisecond count as an HH:MM:SS clock string.
 */
package com.belveza.yeeplane.activity.fpvHT.util;

public class TransformUtil {
    private final static char[] HEX_CHAR = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    /**
     * Each byte becomes two hex digits and a space, so the result is three characters per byte
     * with a trailing space; {0x0A, 0xFF} gives "0a ff ".
     */
    public static String bytesToHexStr(byte[] data) {
        char[] chars = new char[data.length * 3];
        int index = 0;
        for (byte b : data) {
            // Masking with 0xff turns a negative byte into 0..255, so the shift yields the high
            // nibble and not sign bits.
            int cur = b & 0xff;
            chars[index++] = HEX_CHAR[cur >>> 4 & 0x0f];
            chars[index++] = HEX_CHAR[cur & 0x0f];
            chars[index++] = ' ';
        }
        return new String(chars);
    }

    /**
     * Non-numeric text throws NumberFormatException; milliseconds are truncated to whole seconds,
     * so "3725500" gives 3725 s, that is 1 h, 2 min, 5 s, printed "01:02:05".
     */
    public static String ms2sec(String msec) {
        int total = Integer.parseInt(msec) / 1000;
        StringBuilder builder = new StringBuilder();
        int hh = total / 60 / 60;
        // Hours are not wrapped, so 100 hours or more print with three digits.
        if (hh < 10) {
            builder.append("0");
        }
        builder.append(hh);
        builder.append(":");
        int mm = total / 60 % 60;
        if (mm < 10) {
            builder.append("0");
        }
        builder.append(mm);
        builder.append(":");
        int ss = total % 60;
        if (ss < 10) {
            builder.append("0");
        }
        builder.append(ss);
        return builder.toString();
    }

    /**
     * Same arithmetic as the String overload, without parsing.
     */
    public static String ms2sec(int msec) {
        int total = msec / 1000;
        StringBuilder builder = new StringBuilder();
        int hh = total / 60 / 60;
        if (hh < 10) {
            builder.append("0");
        }
        builder.append(hh);
        builder.append(":");
        int mm = total / 60 % 60;
        if (mm < 10) {
            builder.append("0");
        }
        builder.append(mm);
        builder.append(":");
        int ss = total % 60;
        if (ss < 10) {
            builder.append("0");
        }
        builder.append(ss);
        return builder.toString();
    }
}
