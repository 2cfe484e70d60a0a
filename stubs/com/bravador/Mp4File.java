package com.bravador;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Part of the camera library's stand-in: the MP4 file its recorders write (camera card and phone):
 * an ISO "ftyp" box, then one "mdat" box holding the stream's frames; close() writes the mdat size.
 */
public class Mp4File {
    private final RandomAccessFile file;
    private int frames;

    public Mp4File(File path) throws IOException {
        path.getParentFile().mkdirs();
        file = new RandomAccessFile(path, "rw");
        file.setLength(0);
        file.writeInt(16);
        file.writeBytes("ftypisom");
        file.writeInt(0);
        file.writeInt(8);
        file.writeBytes("mdat");
    }

    public synchronized void add(byte[] frame) throws IOException {
        file.write(frame);
        frames++;
    }

    public synchronized int frames() {
        return frames;
    }

    public synchronized void close() {
        try {
            file.seek(16);
            file.writeInt((int) file.length() - 16);
            file.close();
        } catch (IOException ignored) {
        }
    }
}
