package com.example.valtalia.network;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Builds a command payload in m_pBuffer: little-endian numbers, strings in fixed-size fields padded
 * with NULs; m_nPos is the count of bytes written so far.
 */
public class BufferOut {
    public byte[] m_pBuffer;
    public int m_nPos = 0;

    public BufferOut(int size) {
        m_pBuffer = new byte[size];
    }

    /**
     * Moves m_nPos past len bytes before writing them. Writing past the array's end throws
     * IndexOutOfBoundsException.
     */
    private ByteBuffer at(int len) {
        ByteBuffer b = ByteBuffer.wrap(m_pBuffer, m_nPos, len).order(ByteOrder.LITTLE_ENDIAN);
        m_nPos += len;
        return b;
    }

    public void SetbyteToByteBuffer(byte b) {
        at(1).put(b);
    }

    public void SetShortToByteBuffer(short s) {
        at(2).putShort(s);
    }

    public void SetIntToByteBuffer(int i) {
        at(4).putInt(i);
    }

    public void SetByteArrayToByteBuffer(byte[] bytes) {
        at(bytes.length).put(bytes);
    }

    /** Writes str into a field of len bytes, cut to fit and padded with NULs. */
    public void SetStringToByteBuffer(String str, int len) {
        byte[] s = str.getBytes(StandardCharsets.UTF_8);
        // Bytes after the string are left as they were, so they are NUL only in a fresh buffer.
        // For example, "abc" in 8 writes 3 bytes and moves m_nPos by 8.
        at(len).put(s, 0, Math.min(s.length, len));
    }
}
