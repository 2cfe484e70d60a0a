/*
 * Transparent overlay surface where the user drags a finger to draw a path that a plane bitmap
 * then flies along. onTouch appends segment endpoints to points, and on release doMove resamples
 * those segments into evenly spaced movePoints. A render thread started in surfaceCreated redraws
 * roughly every 30 ms, advances the plane one point per frame through getMovePoint, and updates
 * sinX and cosY, the step toward the next point, which getSin and getCos expose. The touch thread
 * and render thread share points, movePoints, num and isMove, so the methods touching them are
 * synchronized.
 */
package com.belveza.yeeplane.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.belveza.yeeplane.R;

import java.util.ArrayList;
import java.util.List;

public class DrawPathView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {
    int count;
    /**
     * Static, so every instance shares them; init styles paint as a red 5 px rounded stroke for
     * the path, and paint2 keeps defaults for the bitmap.
     */
    static Paint paint = new Paint();
    static Paint paint2 = new Paint();
    /**
     * Flat list where each segment takes four floats x1, y1, x2, y2; doDraw and doMove rely on its
     * size being a multiple of four.
     */
    private List<Float> points = new ArrayList<>(800);
    private boolean isDraw = true;
    private float width, height;
    private Canvas canvas;
    private SurfaceHolder holder;
    private Thread loop;
    private float lastX, lastY;
    private boolean isMove;
    private PointF location;
    private Bitmap plane;
    private int num = 0;
    /**
     * Target frame period in milliseconds.
     */
    private final long freshTime = 30;
    /**
     * Spacing in pixels between resampled points, and so the distance the plane moves each frame.
     */
    private float movePx = 5f;
    private List<PointF> movePoints = new ArrayList<>(1500);
    /**
     * Change in x and y between the current and next move point, divided by movePx.
     */
    private float sinX = 0, cosY = 0;
    private Context context;

    public DrawPathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public DrawPathView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    /**
     * 获取sinX
     */
    public float getSin() {
        return sinX;
    }

    public float getCos() {
        return cosY;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // count is only used for logging how many times a surface has been created.
        count++;
        loop = new Thread(new MyLoop());
        Log.d("drawcount", "" + count);
        plane = BitmapFactory.decodeResource(getResources(), R.mipmap.plane);
        isDraw = true;
        loop.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing isDraw ends the loop, and interrupt wakes it from sleep so it can exit
        // promptly.
        isDraw = false;
        Log.d("draw", "" + isDraw);
        loop.interrupt();
    }

    @Override
    public synchronized boolean onTouch(View v, MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        // Size is read lazily because getWidth is 0 before layout; movePx = width / 200, so an 800
        // px wide view moves 4 px per frame, the same step as speed level 1.
        if (width == 0 || height == 0) {
            width = getWidth();
            height = getHeight();

            movePx = width * 2 / 400;
            Log.d("width", "" + width);
        }
        if (containPoint(new PointF(x, y))) {

        } else {//超出边界范围返回
            // Lifting the finger outside the view still ends the path and starts the flight (when
            // there is a path to fly); other events outside the view are swallowed.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                isMove = true;
                doMove();
                return false;
            } else {
                return true;
            }
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch discards the previous path and stops any flight that is in progress.
                points.clear();
                lastX = x;
                lastY = y;
                isMove = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Each move adds a segment from the previous point to this one, so consecutive
                // segments share endpoints.
                points.add(lastX);
                points.add(lastY);

                points.add(x);
                points.add(y);

                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                points.add(lastX);
                points.add(lastY);

                points.add(x);
                points.add(y);

                doMove();
                return false;
        }

        return false;
    }

    void init() {
        holder = this.getHolder();
        holder.addCallback(this);
        setOnTouchListener(this);

        if (!isInEditMode()) {
            setZOrderOnTop(true);
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
            paint.setColor(Color.RED);
            paint.setStrokeWidth(5);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
    }


    boolean containPoint(PointF pointF) {
        // Bounds are inclusive, so a point exactly on the edge counts as inside.
        if (pointF.x < 0 || pointF.y < 0 || pointF.x > width || pointF.y > height) {
            return false;
        } else {
            return true;
        }
    }

    synchronized void doDraw(Canvas canvas) {
        super.draw(canvas);
        // drawLines needs a float array and treats each group of four values as one line.
        float[] temp = new float[points.size()];

        for (int i = 0; i < points.size(); i++) {
            temp[i] = points.get(i);
        }
        canvas.drawLines(temp, paint);

        if (isMove) {
            // The plane is drawn as a square of side width * 30 / 400 centred on location; 800 px
            // wide gives a 60 px square.
            float wm = width * 30 / 400;
            canvas.drawBitmap(plane, null, new RectF(location.x - (wm / 2), location.y - (wm / 2), location.x + (wm / 2), location.y + (wm / 2)), paint2);
        }
    }

    // resamples the drawn segments into points spaced movePx apart
    synchronized void doMove() {
        movePoints.clear();
        num = 0;
        for (int j = 0; j < points.size(); j = j + 4) {
            getDistance(points.get(j), points.get(j + 1), points.get(j + 2), points.get(j + 3));
        }
        float px = 0;
        // px carries distance left over from earlier segments that did not yet reach a full step,
        // so short segments accumulate until movePx is reached.
        for (int i = 0; i < points.size(); i = i + 4) {
            if (i == 0) {
                movePoints.add(new PointF(points.get(0), points.get(1)));
            }
            float f = getDistance(points.get(i), points.get(i + 1), points.get(i + 2), points.get(i + 3));
            if ((px + f) < movePx) {
                px = px + f;
                continue;
            }
            // With movePx 4, carried px 1 and segment length 10, numb is 2: points land 3 and 7
            // along the segment and 11 - 8 = 3 carries into the next one.
            int numb = (int) ((px + f) / movePx);
            addPoint(px, points.get(i), points.get(i + 1), points.get(i + 2), points.get(i + 3), f, numb);
            px = (px + f) - (numb * movePx);
        }
        // Flight starts only if resampling produced at least one point; an empty path leaves
        // isMove false.
        isMove = !movePoints.isEmpty();
        Log.d("test", "size=" + points.size());
        Log.d("test", "size2=" + movePoints.size());
    }

    float getDistance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    void addPoint(float px, float x1, float y1, float x2, float y2,
                  float distance, int numb) {
        // Unit direction of the segment; distance is never zero here because a zero-length segment
        // always passes the accumulation check and is skipped.
        float changeX = (x2 - x1) / distance;
        float changeY = (y2 - y1) / distance;
        // With nothing carried, the first point sits at the segment start; otherwise it is placed
        // movePx - px in, finishing the step begun on earlier segments.
        if (px == 0) {
            movePoints.add(new PointF(x1, y1));
        } else {
            x1 = x1 + (movePx - px) * changeX;
            y1 = y1 + (movePx - px) * changeY;
            movePoints.add(new PointF(x1, y1));
        }
        for (int i = 1; i < numb; i++) {
            x1 = x1 + movePx * changeX;
            y1 = y1 + movePx * changeY;
            movePoints.add(new PointF(x1, y1));
        }
    }

    /**
     * Returns the next point and advances num; after the last point the flight ends and both lists
     * are cleared, so the drawn path disappears too.
     */
    synchronized PointF getMovePoint() {
        if (num < movePoints.size()) {
            PointF p = movePoints.get(num);
            num++;
            if (num == movePoints.size()) {
                num = 0;//重置
                isMove = false;//设置结束标志
                movePoints.clear();//清空点集
                points.clear();
            }
            return p;
        }
        return null;
    }

    synchronized void setTriangle() {
        // num has already been advanced by getMovePoint, so this reads the next point and the one
        // after it; when fewer remain, get throws and the loop's catch skips the rest of that
        // frame.
        PointF p = movePoints.get(num);
        PointF p2 = movePoints.get(num + 1);
        sinX = (p2.x - p.x) / movePx;
        cosY = (p2.y - p.y) / movePx;
    }

    public synchronized void clear() {
        isMove = false;
        movePoints.clear();//清空点集
        points.clear();
    }

    /** Sets the flight step from the view width: level 1 is the step a first touch would set. */
    public void setSpeedLevel(int level) {
        // Level 1 gives width * 2 / 400, the same step a first touch sets.
        width = getWidth();
        height = getHeight();
        movePx = width * (level + 1) / 400;
    }

    public void reset() {
        clear();
    }

    public boolean isMove() {
        return isMove;
    }

    class MyLoop implements Runnable {

        @Override
        public void run() {

            // The surface uses a translucent format and sits on top, so each frame is cleared to
            // transparent and only the path and plane cover what lies beneath.
            while (isDraw) {
                try {
                    if (isMove) {
                        location = getMovePoint();
                        setTriangle();
                    }

                    long sTime = System.currentTimeMillis();
                    // lockCanvas can return null while the surface is not ready; in that case
                    // nothing is drawn this frame.
                    Canvas canvas = holder.lockCanvas();
                    try {
                    if (canvas != null) {
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        if (getVisibility() == VISIBLE) {
                            doDraw(canvas);
                        } else {
                            System.out.println("不画");
                        }
                        DrawPathView.this.canvas = canvas;
                    } else {
                        holder.unlockCanvasAndPost(DrawPathView.this.canvas);
                    }
                    long eTime = System.currentTimeMillis();
                    long dt = eTime - sTime;
                    // Sleeps for whatever remains of the 30 ms period; a 12 ms draw gives an 18 ms
                    // sleep, and a draw longer than 30 ms gives no sleep.
                    long fT = Math.max(0, freshTime - dt);
                    Thread.sleep(fT);
                    } finally {
                        // The canvas is posted even if drawing throws; exceptions, including the
                        // interrupt from surfaceDestroyed, are caught and the loop re-checks
                        // isDraw.
                        holder.unlockCanvasAndPost(canvas);
                    }
                } catch (Exception e) {
                }
            }
        }
    }


}
