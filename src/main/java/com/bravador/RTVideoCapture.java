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


    /**
     * Copies len bytes of NV12 from the current buffer position into a new array; a buffer with
     * fewer than len remaining bytes throws BufferUnderflowException.
     */
    public void onVideoCaptureCallback(Object object, int len, int width, int height) {

        if(onVideoCaptureListener == null) return;

        ByteBuffer buffer = (ByteBuffer)object;
        byte[] nv12_data = new byte[len];
        buffer.get(nv12_data);
        onVideoCaptureListener.onNV12DataRecvice(nv12_data, len, width, height);
    }

    public interface onVideoCaptureListener
    {
        void onNV12DataRecvice(byte[] buffer, int len, int width, int height);
    }
    
    /**
     * The library's native methods, served by its stand-in RTVideoCaptureNative.
     */
    public int startCapture(int width, int height) { return RTVideoCaptureNative.startCapture(this, width, height); }
    public int stopCapture() { return RTVideoCaptureNative.stopCapture(this); }
    public int setOffectX(float percent) { return RTVideoCaptureNative.setOffectX(percent); }
    public int setOffectY(float percent) { return RTVideoCaptureNative.setOffectY(percent); }
    public int setScale(float f) { return RTVideoCaptureNative.setScale(f); }

	
}
