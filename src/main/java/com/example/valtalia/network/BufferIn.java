package com.example.valtalia.network;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads a reply or frame from m_pBuffer in the layout BufferOut writes: little-endian numbers,
 * strings in fixed-size NUL-padded fields.
 */
public class BufferIn {
    public byte[] m_pBuffer;
    private int m_nPos = 0;

    public BufferIn(int size) {
        m_pBuffer = new byte[size];
    }

    public void Reset() {
        m_nPos = 0;
    }

    /**
     * Copies len bytes to the start and rewinds, so reading starts over. A len larger than
     * m_pBuffer throws.
     */
    public void FillBuffer(byte[] src, int len) {
        System.arraycopy(src, 0, m_pBuffer, 0, len);
        m_nPos = 0;
    }

    /**
     * Moves the read position past len bytes before reading them. Reading past the array's end
     * throws IndexOutOfBoundsException.
     */
    private ByteBuffer at(int len) {
        ByteBuffer b = ByteBuffer.wrap(m_pBuffer, m_nPos, len).order(ByteOrder.LITTLE_ENDIAN);
        m_nPos += len;
        return b;
    }

    public byte GetbyteFromByteBuffer() {
        return at(1).get();
    }

    public short GetShortFromByteBuffer() {
        return at(2).getShort();
    }

    public int GetIntFromByteBuffer() {
        return at(4).getInt();
    }

    public byte[] GetBufferFromByteBuffer(int len) {
        byte[] out = new byte[len];
        at(len).get(out);
        return out;
    }

    /**
     * Reads a field of len bytes up to its first NUL; len 0 reads a NUL-terminated string of any
     * length (as enCrypt reads its result).
     */
    public String GetStringFromByteBuffer(int len) {
        // Stops at the first NUL, at the end of the field, or at the end of the array.
        int end = m_nPos;
        while (end < m_pBuffer.length && (len <= 0 || end < m_nPos + len) && m_pBuffer[end] != 0) end++;
        String s = new String(m_pBuffer, m_nPos, end - m_nPos, StandardCharsets.UTF_8);
        // A fixed field skips all len bytes, padding included; for example, "abc" in an 8-byte
        // field moves the position by 8. Len 0 skips the string and its NUL.
        m_nPos = len > 0 ? m_nPos + len : Math.min(end + 1, m_pBuffer.length);
        return s;
    }
}
