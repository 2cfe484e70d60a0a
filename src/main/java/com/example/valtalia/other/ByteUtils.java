/*
 * Converts between byte arrays and uppercase hexadecimal strings, using two characters per byte.
 */
package com.example.valtalia.other;

/**
 * byte(字节)根据长度转成string(16进制)
 *
 *
 */
public class ByteUtils {

    /**
     * bytes[]转成string(16进制)
     */
    public static String bytesToHexString(byte[] bArray) {
        if (bArray == null)
            return null;
        if (bArray.length == 0)
            return "";
        StringBuffer sb = new StringBuffer(bArray.length);
        String sTemp;
        for (int i = 0; i < bArray.length; i++) {
            // Masking with 0xFF maps negative bytes to the range 0 to 255, so (byte)-1 gives "ff",
            // which becomes "FF".
            sTemp = Integer.toHexString(bArray[i] & 0xFF);
            // Pads single digits, so 0x0A gives "A", which becomes "0A".
            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }

    public static byte[] StringToBytes(String str) {
        char c;
        int i, j;
        // Uppercasing and trimming make input such as " 7f " acceptable.
        str = str.toUpperCase().trim();
        // An odd number of characters cannot form whole bytes, so the method returns null.
        if ((str.length() % 2) != 0)
            return null;      //not 2*N
        byte bytes[] = new byte[str.length() / 2];
        for (i = 0; i < str.length(); i++) {
            c = str.charAt(i);
            if (c >= '0' && c <= '9')
                j = c - '0';
            else if (c >= 'A' && c <= 'F')
                j = c - 'A' + 10;
            else
                return null;//err
            i++;
            j *= 16;
            c = str.charAt(i);
            if (c >= '0' && c <= '9')
                j += c - '0';
            else if (c >= 'A' && c <= 'F')
                j += c - 'A' + 10;
            else
                return null;//err
            // Here i has already moved to the second character of the pair, so i / 2 is the pair's
            // index. For "7F", i = 1 and bytes[0] = 7 * 16 + 15 = 127. Values above 127 wrap
            // around, so "FF" becomes -1.
            bytes[i / 2] = (byte) j;
        }
        return bytes;
    }
}
