/*
 * Checks that GSensor.calibrate returns false at once while no reading has arrived, and returns
 * true after a gravity reading reaches the listener registered by initSensor and onResume.
 */
package com.belveza.yeeplane.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GSensorTest {

    @Test
    public void calibrateRefusesBeforeAnyReadingInsteadOfWaitingAndTakesTheFirstLevelOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's sensor manager lists no sensors until one is added, so a gravity sensor is
        // registered for GSensor to find.
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf(sensors).addSensor(gravity);
        GSensor sensor = new GSensor() {
            public void onAcceleration(float h, float v, float m) {
            }

            public void onOrientation(int x, int y) {
            }
        };
        sensor.initSensor(context);
        sensor.onResume();

        // calibrate runs on its own daemon thread under a 10 s limit, so a calibrate that blocked
        // for a reading would fail the test by timeout instead of hanging the run.
        FutureTask<Boolean> first = new FutureTask<>(sensor::calibrate);
        Thread calibrating = new Thread(first);
        calibrating.setDaemon(true);
        calibrating.start();
        assertFalse(first.get(10, TimeUnit.SECONDS));

        // A reading with nearly all of gravity on z.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[]{0.5f, 1f, 9.6f}).build());
        assertTrue(sensor.calibrate());
    }
}
