/*
 * In 3D mode the parent renderer is told the surface is half as wide and is run twice a frame,
 * each run clipped to one half. set3Dmode only flags the change; the next onDrawFrame replays
 * onSurfaceChanged with the stored full size, so the parent's layout is redone on the render
 * thread.
 */
package com.example.valtalia.network;

import android.content.Context;
import android.opengl.GLES20;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGLRender2 with a 3D (VR) mode: the picture drawn twice side by side, one half of the
 * surface for each eye.
 */
public class OpenGLRender extends OpenGLRender2 {
    /**
     * Volatile so that a change made by set3Dmode on another thread is seen by the thread that
     * draws.
     */
    private volatile boolean m_b3D = false;
    private volatile boolean m_bModeChanged = false;
    private int m_nSurfaceWidth;
    private int m_nSurfaceHeight;

    public OpenGLRender(int nDispMode, Context context, int from) {
        super(nDispMode, context, from);
    }

    public void set3Dmode(boolean is3D) {
        m_b3D = is3D;
        m_bModeChanged = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int nWidth, int nHeight) {
        m_nSurfaceWidth = nWidth;
        m_nSurfaceHeight = nHeight;
        super.onSurfaceChanged(gl, m_b3D ? nWidth / 2 : nWidth, nHeight);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (m_bModeChanged) {
            m_bModeChanged = false;
            onSurfaceChanged(gl, m_nSurfaceWidth, m_nSurfaceHeight);
        }
        if (!m_b3D) {
            super.onDrawFrame(gl);
            return;
        }
        // The scissor box keeps each run's clears and drawing inside its own half; e.g. on a
        // 1920-wide surface the right eye starts at x 960 and is 960 wide.
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        for (int eye = 0; eye < 2; eye++) {
            final int x = eye * (m_nSurfaceWidth / 2);
            GLES20.glScissor(x, 0, m_nSurfaceWidth / 2, m_nSurfaceHeight);
            // the right eye's viewport is moved by half the surface
            super.onDrawFrame((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("glViewport")) args[0] = (Integer) args[0] + x;
                        return method.invoke(gl, args);
                    }));
        }
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }
}
