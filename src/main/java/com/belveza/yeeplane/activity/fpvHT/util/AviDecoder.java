/*
 * prepare() reads the frame interval and builds per-frame offset and size tables from the index.
 * Once started, the thread waits until play(), then draws one frame, reports progress and sleeps
 * one interval per loop. play, seekTo and reset change the shared frame cursor under the object's
 * lock, and release() interrupts the loop and closes the file.
 */
package com.belveza.yeeplane.activity.fpvHT.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the MJPEG AVI files that AviEncoder writes: the frame interval from the avih header, the
 * frames from the idx1 index, and plays them on the display's surface at that rate on this thread.
 */
public class AviDecoder extends Thread {
    private AviDecoderListener listener;
    private String path;
    private SurfaceHolder holder;
    private RandomAccessFile file;
    private int frameInterval; // microseconds
    private int[] offsets, sizes;
    private int current;
    private volatile boolean playing;

    public AviDecoder(Context context) {
    }

    public void setAviDecoderListener(AviDecoderListener listener) {
        this.listener = listener;
    }

    public void setDataSource(String path) {
        this.path = path;
    }

    public void setDisplay(SurfaceHolder holder) {
        this.holder = holder;
    }

    public void prepareAsync() {
        new Thread() {
            @Override
            public void run() {
                try {
                    prepare();
                    listener.onPrepared(AviDecoder.this);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public synchronized void prepare() throws IOException {
        file = new RandomAccessFile(path, "r");
        frameInterval = readInt(AviEncoder.OFFSET_FRAMEINTERVAL_AVIH);
        // idx1 offsets count from the 'movi' fourcc; idx1 follows the movi list, whose size counts from there.
        int movi = AviEncoder.aviHead.length + 8;
        // The movi list size counts from the 'movi' fourcc, so adding it lands on the idx1 fourcc;
        // idx + 4 holds the idx1 byte size, at 16 bytes per entry.
        int idx = movi + readInt(AviEncoder.OFFSET_MOVI_SIZE);
        int n = readInt(idx + 4) / 16;
        offsets = new int[n];
        sizes = new int[n];
        for (int i = 0; i != n; i++) {
            // Each entry's offset sits 8 bytes in and its size 12 bytes in; the extra 8 skips the
            // chunk's fourcc and length to reach the JPEG. An idx1 of 480 bytes gives 30 frames.
            offsets[i] = movi + readInt(idx + 16 + 16 * i) + 8;
            sizes[i] = readInt(idx + 20 + 16 * i);
        }
    }

    private int readInt(int pos) throws IOException {
        file.seek(pos);
        // AVI fields are little-endian while readInt reads big-endian, hence the byte reversal.
        return Integer.reverseBytes(file.readInt());
    }

    /** The JPEG of one frame, with the zero filler AviEncoder pads it with. */
    public synchronized byte[] readFrame(int frame) throws IOException {
        byte[] jpeg = new byte[sizes[frame]];
        file.seek(offsets[frame]);
        file.readFully(jpeg);
        return jpeg;
    }

    public int getFrameNum() {
        return offsets.length;
    }

    /** In milliseconds. */
    public String getDuration() {
        // Frames times microseconds per frame, divided by 1000; the long cast avoids int overflow.
        // For example, 250 frames at 40000 µs give 10000.
        return String.valueOf((long) getFrameNum() * frameInterval / 1000);
    }

    public boolean isPlaying() {
        return playing;
    }

    public synchronized void play() {
        playing = true;
        notify();
    }

    public void pause() {
        playing = false;
    }

    public synchronized void seekTo(int frame) {
        current = frame;
    }

    public synchronized void reset() {
        playing = false;
        current = 0;
    }

    public void showFirstFrame() {
        draw(0);
    }

    public synchronized void release() {
        playing = false;
        interrupt();
        try {
            if (file != null)
                file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                int frame;
                synchronized (this) {
                    // Waits until play() notifies; pause() only clears the flag, so a frame
                    // already taken still gets drawn.
                    while (!playing)
                        wait();
                    frame = current++;
                }
                // Past the end, playback stops and completion is reported. current stays past the
                // end, so calling play() again completes at once unless seekTo or reset moves it
                // back.
                if (frame >= getFrameNum()) {
                    playing = false;
                    listener.onCompletion(this);
                } else {
                    draw(frame);
                    listener.onProgress(this, (int) ((long) frame * frameInterval / 1000), frame);
                    // Sleeps the interval in milliseconds, so 40000 µs becomes 40 ms; an interrupt
                    // here or in wait ends the loop.
                    sleep(frameInterval / 1000);
                }
            }
        } catch (InterruptedException e) {
            // release() ends the thread
        }
    }

    private void draw(int frame) {
        try {
            byte[] jpeg = readFrame(frame);
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            // lockCanvas returns null while the surface is not ready, and the frame is then
            // skipped; an undecodable JPEG still posts the locked canvas without drawing.
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                if (bitmap != null)
                    canvas.drawBitmap(bitmap, null, holder.getSurfaceFrame(), null);
                holder.unlockCanvasAndPost(canvas);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public interface AviDecoderListener {
        void onPrepared(AviDecoder decoder);

        void onProgress(AviDecoder decoder, int currentTime, int currentFrame);

        void onCompletion(AviDecoder decoder);
    }
}
