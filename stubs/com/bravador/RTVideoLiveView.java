package com.bravador;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;

import java.nio.IntBuffer;

/**
 * Stand-in for the picture the camera library's live player (RTVideoLive) draws on a TextureView,
 * which Robolectric leaves empty (shadows= in robolectric.properties): a view whose surface the
 * player was given (DrawInit, Draw2Init) gives back the frame last shown, scaled to the asked size.
 */
@Implements(TextureView.class)
public class RTVideoLiveView extends ShadowTextureView {
    @RealObject
    TextureView view;

    @Implementation
    protected Bitmap getBitmap(int width, int height) {
        byte[] f = RTVideoLive.shown;
        SurfaceTexture t = view.getSurfaceTexture();
        if (t == null) return null; // no surface yet, as on a phone
        // A width or height of 0 still gets a bitmap built here, unlike TextureView, which gives
        // null for it.
        if (f == null || !madeFrom(RTVideoLive.surface, t) && !madeFrom(RTVideoLive.surface2, t)) {
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); // nothing drawn on it
        }
        int[] wh = new int[2];
        IntBuffer rgba = RTVideoLive.picture(f, wh).asIntBuffer();
        int[] argb = new int[rgba.limit()];
        for (int i = 0; i < argb.length; i++) argb[i] = Integer.rotateRight(rgba.get(i), 8);
        return Bitmap.createScaledBitmap(Bitmap.createBitmap(argb, wh[0], wh[1], Bitmap.Config.ARGB_8888), width, height, false);
    }

    /** Surface(SurfaceTexture) names the surface after its texture, in both graphics modes. */
    static boolean madeFrom(Surface s, SurfaceTexture t) {
        return s != null && t.toString().equals(ReflectionHelpers.getField(s, "mName"));
    }
}
