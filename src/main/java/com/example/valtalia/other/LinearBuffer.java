package com.example.valtalia.other;

/** A byte run that fragments are appended to until a whole NALU is there. */
public class LinearBuffer {
    /**
     * Allows 1 MiB per NALU; anything beyond that size is cut off.
     */
    public static final int MAX_NALU_SIZE = 1024 * 1024;

    byte[] buf = new byte[MAX_NALU_SIZE];
    int len = 0;

    /** Appends what fits; the rest of an oversized NALU is dropped. */
    void append(byte[] src, int off, int n) {
        // Clamped at 0, so a negative or oversized count never copies past either array.
        n = Math.max(0, Math.min(n, buf.length - len));
        System.arraycopy(src, off, buf, len, n);
        len += n;
    }

    public void release() {
        // After release nothing fits, so every later append copies nothing.
        buf = new byte[0];
        len = 0;
    }
}
