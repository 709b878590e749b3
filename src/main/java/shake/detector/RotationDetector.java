/*
 * Turns each rotation-vector reading into azimuth, pitch and roll angles, keeps the first reading
 * as the reference, and compares every later reading with it axis by axis.
 */
package shake.detector;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import shake.sensor.SensorDetector;
import shake.sensor.ShakeLevelListener;

/**
 * Rotation-vector turn: once the device has turned threshold degrees (on any axis) from its
 * orientation at the first reading, level 3 is reported, once until the next reset.
 */
public class RotationDetector implements SensorEventListener, SensorDetector {
    public ShakeLevelListener listener;
    public double threshold = 45d;
    private float[] start;
    private boolean reported;

    @Override
    public void onSensorChanged(SensorEvent event) {
        // getOrientation reads a 3x3 matrix when the array holds 9 values; angles are filled in
        // radians.
        float[] matrix = new float[9];
        float[] angles = new float[3];
        SensorManager.getRotationMatrixFromVector(matrix, event.values);
        SensorManager.getOrientation(matrix, angles);
        // The first reading after construction or reset only sets the reference and reports
        // nothing.
        if (start == null) {
            start = angles;
            return;
        }
        for (int i = 0; i < 3; i++) {
            double delta = Math.abs(Math.toDegrees(angles[i] - start[i]));
            // This takes the short way round the circle. For example, a turn from 170° to -170°
            // gives a raw 340°, which folds to 20°.
            if (delta > 180) delta = 360 - delta;
            // Once set, reported stops any further level 3 calls, for every axis and every
            // reading, until reset. With no listener nothing is marked, so a listener set later
            // can still fire.
            if (!reported && delta >= threshold && listener != null) {
                reported = true;
                listener.onLevel(3);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void reset() {
        // The next reading then becomes the new reference.
        start = null;
        reported = false;
    }

    @Override
    public void setListener(ShakeLevelListener listener) {
        this.listener = listener;
    }
}
