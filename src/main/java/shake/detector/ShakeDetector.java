/*
 * Takes the magnitude of each accelerometer reading and subtracts standard gravity before
 * comparing the result with threshold.
 */
package shake.detector;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import shake.sensor.SensorDetector;
import shake.sensor.ShakeLevelListener;

/**
 * Accelerometer shake: once the acceleration beyond gravity reaches threshold (m/s²), level 1 is
 * reported, once until the next reset.
 */
public class ShakeDetector implements SensorEventListener, SensorDetector {
    public ShakeLevelListener listener;
    public double threshold = 15d;
    private boolean reported;

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // For example, a device at rest reads about 9.81 and gives about 0. A reading of (15, 15,
        // 0) has a magnitude of about 21.2, which is about 11.4 beyond gravity and under the
        // default 15.
        double beyondGravity = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        // This fires once, and the flag stays set until reset. Nothing is marked while no listener
        // is set, so a listener attached later can still receive the report.
        if (!reported && beyondGravity >= threshold && listener != null) {
            reported = true;
            listener.onLevel(1);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void reset() {
        reported = false;
    }

    @Override
    public void setListener(ShakeLevelListener listener) {
        this.listener = listener;
    }
}
