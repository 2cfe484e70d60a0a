/*
 * Draws the package's custom views under a shadow that gives each SurfaceView a Holder counting
 * lockCanvas calls against unlockCanvasAndPost. One test parks DrawPathView's drawing inside a
 * locked canvas, removes the surface, then lets drawing go on and checks that every lock was
 * matched. The other records where SeekBarControlView draws its bitmaps.
 */
package com.belveza.yeeplane.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** The drawn views of the view package, on surfaces that count their locked canvases. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrawnViewsTest.LockedSurface.class)
public class DrawnViewsTest {

    @Test
    public void thePathViewUnlocksItsCanvasWhenTheSurfaceGoesWhileAFrameIsDrawn() throws Exception {
        DrawPathView path = new DrawPathView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        Holder holder = (Holder) path.getHolder();
        // Drawing runs on another thread, since surfaceCreated returns; a drawing permit shows a
        // frame has locked a canvas and is parked in drawColor.
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
        assertTrue(holder.drawing.tryAcquire(10, TimeUnit.SECONDS));
        // The surface is removed while that frame is parked, and only then is the frame allowed to
        // finish.
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceDestroyed(holder);
        holder.go.release();
        // Waits up to 10 s for the count to return to 0; the assert below reports the last count
        // otherwise.
        for (long end = System.currentTimeMillis() + 10000; holder.locked != 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(0, holder.locked);
    }

    @Test
    public void aSeekBarMadeInCodeDrawsItsTrackAndItsThumbAtTheProgress() {
        SeekBarControlView bar = new SeekBarControlView(RuntimeEnvironment.getApplication());
        // A fixed 510 by 100 layout puts the expected rectangles below in known coordinates.
        bar.layout(0, 0, 510, 100);
        List<RectF> places = new ArrayList<>();
        // This canvas only records each bitmap's destination: the first recorded is the track, the
        // second the thumb.
        bar.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                places.add(dst);
            }
        });
        // The track spans the full width and runs from 25 to 76 in height; the thumb's left edge
        // sits at 250.
        assertEquals(new RectF(0, 25, 510, 76), places.get(0));
        assertEquals(250f, places.get(1).left, 0f);
    }

    /** A holder whose canvas waits in its first draw call until the test lets it go. */
    public static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * drawing is released when a frame reaches drawColor, and go lets it continue. locked is
         * changed on the drawing thread and read by the test thread, hence volatile.
         */
        final Semaphore drawing = new Semaphore(0);
        final Semaphore go = new Semaphore(0);
        volatile int locked;

        @Override
        public Canvas lockCanvas() {
            locked++;
            return new Canvas() {
                @Override
                public void drawColor(int color, PorterDuff.Mode mode) {
                    drawing.release();
                    go.acquireUninterruptibly();
                }
            };
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            locked--;
        }
    }

    @Implements(SurfaceView.class)
    public static class LockedSurface extends ShadowSurfaceView {
        /**
         * One holder per shadow, so every getHolder call on a view gives back the same Holder and
         * count.
         */
        private final Holder holder = new Holder();

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }
}
