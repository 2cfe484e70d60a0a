/*
 * A TextureView that, once touch is enabled, lets a one-finger drag move its pivot point and lets
 * callers set a uniform scale around that pivot. The view is its own touch listener: onTouch
 * counts the pointers that are down, and while exactly one is down it turns the finger's offset
 * from its down position into a pivot shift through setSelfPivot, which clamps the pivot to the
 * view bounds. setPivot and setScale both report to an optional listener, with the pivot given
 * relative to half the view size. Touch stays off until setIsCanTouch(true) is called.
 */
package com.dormenix.textureview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

public class CustomTextureView extends TextureView implements View.OnTouchListener
{
    /**
     * setScale treats exactly this value as the reset point that recentres the pivot.
     */
    private static final float SCALE_MIN = 1.0f;
    public static final float SCALE_MAX = 8;

    /**
     * False by default, so touches are ignored until the owner enables them.
     */
    private boolean isCanTouch = false;
    /**
     * Pointer count kept by onTouch; a drag moves the pivot only while it is exactly 1.
     */
    private int point_num = 0;
    private double oldDist = 0;
    private double moveDist = 0;

    private double moveX = 0;
    private double moveY = 0;
    private double downX = 0;
    private double downY = 0;
    private double moveRawX = 0;
    private double moveRawY = 0;

    private OnCustomTextureViewListener mOnCustomTextureViewListener = null;

    public CustomTextureView(Context context)
    {
        this(context, null);
    }

    public CustomTextureView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CustomTextureView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setOnTouchListener(this);
    }

    public void setIsCanTouch(boolean isCanTouch)
    {
        this.isCanTouch = isCanTouch;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Returning false leaves the event to the view's normal handling.
        if (!isCanTouch)
        {
            return false;
        }
        Log.d("onTouch", "width: " + v.getWidth() + "height = " + v.getHeight());
        // Masking drops the pointer-index bits, so second-finger down and up events reach the
        // POINTER cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                point_num = 1;
                downX = event.getX();
                downY = event.getY();
                Log.d("ACTION_DOWN", "downX: " + downX + ", downY = " + downY);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                point_num++;
                break;
            // Lifting the last finger resets the count and the stored down point.
            case MotionEvent.ACTION_UP:
                point_num = 0;
                downX = 0;
                downY = 0;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                point_num--;
                break;
            case MotionEvent.ACTION_MOVE:
                if (point_num == 1)
                {
                    // The offset is measured from the fixed down point, not the previous move, and
                    // is added to the current pivot on every move event. Example: down at x 100
                    // and a move to x 80 give lessX 20, so that move adds 20 to pivotX; dragging
                    // left shifts the pivot right.
                    float lessX = (float) (downX - event.getX());
                    float lessY = (float) (downY - event.getY());
                    moveX = event.getX();
                    moveY = event.getY();
                    moveRawX = event.getRawX();
                    moveRawY = event.getRawY();
                    Log.d("ACTION_MOVE", "lessX: " + lessX + ", lessY = " + lessY);

                    setSelfPivot(lessX, lessY);
                }
                break;
        }
        // A view with no click listener keeps the touch, so the moves of a drag reach it.
        return !v.isClickable();
    }

    private void setSelfPivot(float lessX, float lessY)
    {
        float pivot_x = getPivotX() + lessX;
        float pivot_y = getPivotY() + lessY;
        Log.e("devLog", "setPivotX:" + pivot_x + "  setPivotY:" + pivot_y+"  getWidth:" + getWidth()+"  getHeight:" + getHeight()+", getPivotX = " + getPivotX() + ", getPivotY = " + getPivotY());
        // Clamps the pivot to the view bounds, 0..width and 0..height.
        if (pivot_x < 0 && pivot_y < 0)
        {
            pivot_x = 0;
            pivot_y = 0;
        }
        else if (pivot_x >= 0 && pivot_y < 0)
        {
            pivot_y = 0;
            if (pivot_x > getWidth())
            {
                pivot_x = getWidth();
            }
        }
        else if (pivot_x < 0 && pivot_y >= 0)
        {
            pivot_x = 0;
            if (pivot_y > getHeight())
            {
                pivot_y = getHeight();
            }
        }
        else
        {
            // Example with width 400 and height 300: a new pivot of 410, 150 ends as 400, 150.
            if (pivot_x > getWidth())
            {
                pivot_x = getWidth();
            }
            if (pivot_y > getHeight())
            {
                pivot_y = getHeight();
            }
        }

        setPivot(pivot_x, pivot_y);
    }

    /**
     * Returns the distance between the first two pointers, or 0 unless exactly two are down.
     */
    private double spacing(MotionEvent event)
    {
        if (event.getPointerCount() == 2)
        {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return Math.sqrt(x * x + y * y);
        }
        else
        {
            return 0;
        }
    }

    /**
     * No clamping happens here, so callers pass the point as given; with width 400, a pivotX of
     * 100 reaches the listener as 100 / 200 = 0.5.
     */
    public void setPivot(float pivotX, float pivotY)
    {
        setPivotX(pivotX);
        setPivotY(pivotY);
        if(mOnCustomTextureViewListener != null)
        {
            // Pivot relative to half the view size, 1 is the centre
            float x = pivotX / (getWidth()/2.0f);
            float y = pivotY / (getHeight()/2.0f);
            mOnCustomTextureViewListener.onOffsetChange(x,y);
        }
    }

    /**
     * Only a scale exactly equal to SCALE_MIN recentres the pivot first, which also sends an
     * offset change; any other scale keeps the current pivot.
     */
    public void setScale(float scale)
    {
        if(scale == SCALE_MIN)
        {
            setInitScale();
        }

        setScaleX(scale);
        setScaleY(scale);
        if(mOnCustomTextureViewListener != null)
            mOnCustomTextureViewListener.onScaleChange(scale);
    }

    /**
     * The halving uses integer division before the float conversion, so an odd width of 401 puts
     * the pivot at 200.
     */
    public void setInitScale()
    {
        setScaleX(SCALE_MIN);
        setScaleY(SCALE_MIN);
        setPivot(getWidth()/2,getHeight()/2);
    }

    public void setOnCustomTextureViewListener(OnCustomTextureViewListener l)
    {
        mOnCustomTextureViewListener = l;
    }

    /**
     * Set by the owner to mirror this view's pivot and scale changes; the callbacks run on the
     * thread that called setPivot or setScale.
     */
    public interface OnCustomTextureViewListener
    {
        void onOffsetChange(float pivotX, float pivotY);

        void onScaleChange(float scale);
    }
}
