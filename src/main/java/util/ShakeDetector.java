/*
 * Listens to the accelerometer and runs an action when the total acceleration exceeds a threshold,
 * at most once per second. start registers at UI rate, after first unregistering, so repeated
 * starts do not stack listeners. stop unregisters. onSensorChanged measures the size of the
 * acceleration vector in units of gravity.
 */
package util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Detects a shake of the device with its accelerometer and runs the action, at most once a
 * second.
 */
public class ShakeDetector implements SensorEventListener {
    /** Acceleration, in g, above which a movement counts as a shake. */
    private static final float SHAKE_THRESHOLD = 2.5f;
    /**
     * This is the minimum gap between two actions, measured on the elapsed-realtime clock.
     */
    private static final long SHAKE_INTERVAL_MS = 1000;

    private final SensorManager sensorManager;
    private final Runnable action;
    /**
     * Starting one interval in the past lets the very first shake fire even right after boot.
     */
    private long lastShake = -SHAKE_INTERVAL_MS;

    public ShakeDetector(Context context, Runnable action) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.action = action;
    }

    public boolean isSupported() {
        return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }

    public void start() {
        stop();
        if (isSupported()) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        float z = event.values[2] / SensorManager.GRAVITY_EARTH;
        long now = SystemClock.elapsedRealtime();
        // A device lying still reads about (0, 0, 9.81), which gives a magnitude of 1.0 g and does
        // not trigger; the magnitude must be above 2.5 g.
        if (Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD && now - lastShake >= SHAKE_INTERVAL_MS) {
            lastShake = now;
            action.run();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
