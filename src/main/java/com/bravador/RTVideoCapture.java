/*
 * Copies each frame from the supplied ByteBuffer into a new byte array and passes it, with len,
 * width and height unchanged, to the listener given to the constructor; while that listener is
 * null, frames are ignored.
 */
package com.bravador;

import java.nio.ByteBuffer;

public class RTVideoCapture
{
    private static final String TAG = RTVideoCapture.class.getSimpleName();
    public onVideoCaptureListener onVideoCaptureListener = null;

    public RTVideoCapture(onVideoCaptureListener listener)
    {
        onVideoCaptureListener = listener;
    }


    public void onVideoCaptureCallback(Object object, int len, int width, int height) {

        if(onVideoCaptureListener == null) return;

        ByteBuffer buffer = (ByteBuffer)object;
        byte[] nv12_data = new byte[len];
        // Reads from the buffer's current position and advances it; fewer than len remaining bytes
        // throws BufferUnderflowException.
        buffer.get(nv12_data);
        onVideoCaptureListener.onNV12DataReceive(nv12_data, len, width, height);
    }

    public interface onVideoCaptureListener
    {
        void onNV12DataReceive(byte[] buffer, int len, int width, int height);
    }
    
    public native int startCapture(int width, int height);
    public native int stopCapture();
    public native int setOffectX(float percent);
    public native int setOffectY(float percent);
    public native int setScale(float f);

	
}
