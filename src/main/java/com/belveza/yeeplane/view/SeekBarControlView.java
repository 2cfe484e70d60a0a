/*
 * Draws a horizontal slider from two bitmaps: a track stretched across the full width and a
 * 10px-wide thumb placed by currentProgress relative to max. Both are vertically centred, with
 * heights scaled from the view's width (width/10 for the track, width/6 for the thumb). The
 * setters store their values and schedule a redraw, so onDraw reads them on the next frame.
 */
package com.belveza.yeeplane.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.belveza.yeeplane.R;

public class SeekBarControlView extends View {

    private Paint mainPaint;
    private int centerX;
    private int centerY;
    private Bitmap backGroundBitmap;
    private int max = 100;
    private int currentProgress = 50;
    private Bitmap thumbBitmap;

    public SeekBarControlView(Context context) {
        super(context);
        init();
    }

    public SeekBarControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SeekBarControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The value is stored as given, and postInvalidate lets callers on any thread request the
     * redraw.
     */
    public void setCurrentProgress(int progress) {
        this.currentProgress = progress;
        postInvalidate();
    }

    public int getCurrentProgress() {
        return currentProgress;
    }

    public void setMax(int max) {
        this.max = max;
        postInvalidate();
    }

    public int getMax() {
        return max;
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
    }

    /**
     * Paint and both bitmaps are created only here, which every constructor calls before onDraw.
     */
    private void init() {
        mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mainPaint.setColor(Color.WHITE);
        mainPaint.setStyle(Paint.Style.FILL);
        backGroundBitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.seekbarbg);
        thumbBitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.seekbarth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Centre and sizes are recomputed from the current dimensions on every draw, so
        // onSizeChanged needs no extra work.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        Rect bgsrc = new Rect(0, 0, backGroundBitmap.getWidth(), backGroundBitmap.getHeight());
        int bgdstSizeH = getWidth() / 10;
        // Bottom is top plus the full height, so an odd height stays exact: width 110 gives height
        // 11, and with centerY 25 the track spans 20 to 31.
        RectF bgdst = new RectF(0, centerY - bgdstSizeH / 2, getWidth(), centerY - bgdstSizeH / 2 + bgdstSizeH);
        canvas.drawBitmap(backGroundBitmap, bgsrc, bgdst, mainPaint);

        // thumb is 10px wide and moves across the remaining width in proportion to the progress
        int thposX = (getWidth() - 10) * currentProgress / max;
        Rect thsrc = new Rect(0, 0, thumbBitmap.getWidth(), thumbBitmap.getHeight());
        int thdstSizeH = getWidth() / 6;
        int thdstSizeW = 10;
        // Multiplying before dividing keeps integer precision: width 210, progress 50, max 100
        // gives (200*50)/100 = 100, so the thumb covers x 100 to 110.
        RectF thdst = new RectF(thposX, centerY - thdstSizeH / 2, thposX + thdstSizeW, centerY - thdstSizeH / 2 + thdstSizeH);
        canvas.drawBitmap(thumbBitmap, thsrc, thdst, mainPaint);
    }

}
