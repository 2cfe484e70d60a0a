/*
 * Turns gravity-sensor readings into two 0..255 control values. Each event's x and y go through
 * outXY, which subtracts the calibration offsets, scales by the full-scale span and clamps before
 * calling the abstract onOrientation hook; the raw x and y also go to onAcceleration. The expected
 * order is initSensor, then onResume and onPause to register and unregister the listener,
 * calibrate once readings have arrived, and onDestroy last.
 */
package com.belveza.yeeplane.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/*
 *重力感应
 */
public abstract class GSensor {
    private Context context;
    private SensorManager sensorManager;
    private Sensor sensor;
    private boolean isOpen;
    private float sensor_x;
    private float sensor_y;
    private float sensor_z;
    private float max;
    private float oy = 0;
    private float ox = 0;
    /**
     * Span of readings mapped onto 0..255; it starts at 20 and calibrate replaces it with the
     * measured z or 9.8.
     */
    private float sensor_max = 20;
    private int kx;
    private int ky;

    /**
     * 重力感测器
     */
    public void initSensor(Context c) {
        context = c;
        sensorManager = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        max = sensor_max * 0.250f;
    }

    // 校准角度
    public boolean calibrate() {
        // No reading yet (or a z of exactly 0, a phone held upright): calibration is refused, as
        // waiting here would block the thread that delivers the sensor events.
        if (sensor_z == 0) {
            return false;
        }
        // z must be at least 7.35, three quarters of 9.8, so the device has to lie within about 41
        // degrees of flat.
        if (sensor_z < 7.35f) {
            System.out.println("calibrate err");
            return false;
        }
        // The current x and y become the neutral offsets subtracted from every later reading.
        oy = sensor_y;
        ox = sensor_x;
        System.out.println("sensor_y=" + sensor_y + ",sensor_x=" + sensor_x);

        if (oy == 0) {
            sensor_max = 9.8f;
        } else {
            System.out.println("校准角度nei,sensor_max=" + sensor_max);
            sensor_max = sensor_z;
        }
        System.out.println("oy=" + oy + ",ox=" + ox + ",sensor_max=" + sensor_max);
        return true;
    }

    public boolean isOpen() {
        return isOpen;
    }

    // 初始化重力感测器的监听器
    private SensorEventListener listener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            sensor_x = event.values[0];
            sensor_y = event.values[1];
            sensor_z = event.values[2];
            outXY(event.values[0], event.values[1]);
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * onPause must not be called after onDestroy, because sensorManager becomes null there.
     */
    public void onPause() {
        isOpen = false;
        sensorManager.unregisterListener(listener);
    }

    public void onResume() {
        isOpen = true;
        // The first attempt returns false when no gravity sensor exists or registration fails; the
        // accelerometer is then used instead, and the logged result is that of the first attempt.
        boolean res = sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        if (!res) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
        Log.d("mGSensor", "registerListener=" + res);
    }

    /**
     * Values are shifted so the calibrated neutral lands mid-span; in landscape with span 20 and
     * zero offsets, a reading of 0, 0 gives h = g = 10, and both outputs become round(127.5) =
     * 128, while h = 10 pushes kx to 0. Portrait swaps the two axes and inverts both.
     */
    protected void outXY(float h, float g) {
        // Receives the raw, uncalibrated values; the third argument is always 0.
        onAcceleration(h, g, 0);
        if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            g = g - oy;
            h = h - ox + sensor_max / 2;
            g += (sensor_max / 2);
            kx = clamp(Math.round(255 - 255 * g / sensor_max));
            ky = clamp(Math.round(255 - 255 * h / sensor_max));
            onOrientation(kx, ky);
        } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            h = h - ox;
            g = g - oy + sensor_max / 2;
            h += (sensor_max / 2);
            kx = clamp(Math.round(255 - 255 * h / sensor_max));
            ky = clamp(Math.round(255 * g / sensor_max));
            onOrientation(kx, ky);
        }
    }

    public void onDestroy() {
        isOpen = false;
        sensorManager = null;
        sensor = null;
    }

    public abstract void onAcceleration(float h, float v, float m);

    public abstract void onOrientation(int x, int y);

    /**
     * Limits a scaled value to the 0..255 channel range.
     */
    int clamp(int i) {
        return i > 255 ? 255 : (i < 0 ? 0 : i);
    }
}
