/*
 * Controls sensor-based detection: the constructor looks up the sensor manager and the default
 * magnetic-field, accelerometer and rotation-vector sensors, and start(detector) resets the
 * detector, routes its levels to levelListener, stops every other tracked controller and registers
 * the detector on the sensors matching its type. When a level arrives, levelListener hands it to the
 * animator if one is set, otherwise to the callback, then unregisters all detectors. The
 * animator's angle reports are forwarded to the callback through angleListener. A static weak map
 * is shared by all controllers so that starting one stops the others.
 */
package shake.sensor;

import shake.detector.RotationDetector;
import shake.detector.ShakeDetector;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * 摇一摇控制器
 *
 */
public class ShakeAnimationController implements ShakeDetectionController {

    public static String TAG = "ShakeAnimationController";
    /**
     * Every created controller is a key here; the value is true only for the one that last called
     * start. Weak keys let unreferenced controllers drop out without explicit removal.
     */
    public final static WeakHashMap<ShakeAnimationController, Boolean> instances = new WeakHashMap<>();
    public final ShakeCallback callback;
    public ShakeAnimator animator;
    public SensorManager sensorManager;
    public Sensor magneticField; //磁场传感器
    public Sensor accelerometer; //加速度传感器
    public Sensor rotationVector;      //旋转矢量传感器

    public TiltDetector angleDetector;

    public RotationDetector rotationDetector;

    public ShakeDetector shakeDetector;

    /**
     * Receives the level from the active detector; the animator takes priority over the callback,
     * and stop() then unregisters all three detectors so detection ends after a level is reported.
     */
    public final ShakeLevelListener levelListener = new ShakeLevelListener() {

        @Override
        public void onLevel(int level) {

            if (animator != null) {
                animator.setLevel(level);
            } else if (callback != null) {
                callback.onShakeLevel(level);
            }

            stop();
        }
    };

    /**
     * Angles are passed to the same onShakeLevel method used for levels, so the callback cannot
     * tell them apart by method.
     */
    public final AngleListener angleListener = new AngleListener() {

        @Override
        public void onAngle(int angle) {

            if (callback != null) {
                callback.onShakeLevel(angle);
            }
        }
    };

    /**
     * 获取摇一摇控制器，并停止其它控制器
     *
     * @param activity {@link Activity}
     * @param callback {@link ShakeCallback}
     * @return 新的摇一摇控制器
     */
    public static ShakeAnimationController create(Activity activity, ShakeCallback callback) {

        // Locked on the class so concurrent create calls do not interleave; existing controllers
        // are stopped and marked inactive, and the new one stays inactive until its own start
        // call.
        synchronized (ShakeAnimationController.class) {

            for (Map.Entry<ShakeAnimationController, Boolean> instance : instances.entrySet()) {
                instance.getKey().stop();
                instances.put(instance.getKey(), false);
            }
            ShakeAnimationController instance = new ShakeAnimationController(activity, callback);
            instances.put(instance, false);
            return instance;
        }
    }

    /**
     * @param activity {@link Activity}
     * @param callback {@link ShakeCallback}
     */
    public ShakeAnimationController(Activity activity, ShakeCallback callback) {
        this.callback = callback;
        // The finally block runs even if a lookup throws, so onUnavailable fires whenever no
        // sensor manager was obtained; the callback must be non-null then. A missing sensor leaves
        // its field null, and the matching start method later returns false.
        try {
            sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
            magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        } finally {

            if (sensorManager == null) {
                callback.onUnavailable();
            }
        }
    }

    public final boolean startShakeDetector(@NonNull ShakeDetector shakeDetector) {

        // Needs only the accelerometer. Passing the already registered detector returns true
        // without registering twice; a different one is unregistered first.
        if (sensorManager == null || accelerometer == null) {
            return false;
        }

        final ShakeDetector current = this.shakeDetector;
        if (current != null) {
            if (current == shakeDetector) {
                return true;
            }
            stopShakeDetector();
        }

        this.shakeDetector = shakeDetector;

        try {
            sensorManager.registerListener(shakeDetector, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
            // Forgotten again, so a later start with it registers it instead of returning true.
            stopShakeDetector();
            return false;
        }

        return true;
    }

    public final boolean startAngleDetector(@NonNull TiltDetector angleDetector) {

        // Both the magnetic-field sensor and the accelerometer are required because the detector
        // combines both readings. On a registration failure the detector is unregistered and
        // onUnavailable is reported.
        if (sensorManager == null || magneticField == null || accelerometer == null) {
            return false;
        }

        final TiltDetector current = this.angleDetector;
        if (current != null) {
            if (current == angleDetector) {
                return true;
            }
            stopAngleDetector();
        }

        this.angleDetector = angleDetector;

        try {
            sensorManager.registerListener(angleDetector, magneticField, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(angleDetector, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
            stopAngleDetector();
            if (callback != null) {
                callback.onUnavailable();
            }
            return false;
        }

        return true;
    }

    public final boolean startRotationDetector(@NonNull RotationDetector rotationDetector) {

        if (sensorManager == null || rotationVector == null) {
            return false;
        }

        // The rotation detector is registered only on the rotation-vector sensor.
        final RotationDetector current = this.rotationDetector;
        if (current != null) {
            if (current == rotationDetector) {
                return true;
            }
            stopRotationDetector();
        }

        this.rotationDetector = rotationDetector;

        try {
            sensorManager.registerListener(rotationDetector, rotationVector, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /** <p>停止晃动监听</p> */
    public final void stopRotationDetector() {
        // No-op when nothing is registered. A detector field is only set after the sensorManager
        // null check, so sensorManager is non-null here; unregistering a listener removes it from
        // every sensor it was registered on.
        RotationDetector listener = rotationDetector;
        if (listener != null) {
            sensorManager.unregisterListener(listener);
            rotationDetector = null;
        }
    }

    /** <p>停止晃动监听</p> */
    public final void stopShakeDetector() {
        ShakeDetector listener = shakeDetector;
        if (listener != null) {
            sensorManager.unregisterListener(listener);
            shakeDetector = null;
        }
    }

    /** <p>停止晃动监听</p> */
    public final void stopAngleDetector() {
        TiltDetector listener = angleDetector;
        if (listener != null) {
            sensorManager.unregisterListener(listener);
            angleDetector = null;
        }
    }

    /**
     * <p>启动</p>
     *
     * @param detector 检测器
     * @return true 表示启动成功
     */
    @Override
    public boolean start(SensorDetector detector) {
        if (detector == null) {
            return false;
        }

        // Reset and listener assignment happen before registration so the first event starts a
        // fresh angle range.
        detector.reset();
        detector.setListener(levelListener);

        // Every other controller is stopped before this one is marked active, even if the detector
        // type below turns out to be unsupported.
        synchronized (this) {
            for (Map.Entry<ShakeAnimationController, Boolean> instance : instances.entrySet()) {
                if (instance.getKey() == this) {
                    continue;
                }
                instance.getKey().stop();
                instances.put(instance.getKey(), false);
            }
            instances.put(this, true);
        }

        // TiltDetector is checked first; a detector of none of the three types returns false
        // without registering.
        if (detector instanceof TiltDetector) {
            return startAngleDetector((TiltDetector) detector);
        }

        if (detector instanceof RotationDetector) {
            return startRotationDetector((RotationDetector) detector);
        }

        if (detector instanceof ShakeDetector) {
            return startShakeDetector((ShakeDetector) detector);
        }

        return false;
    }

    @Override
    public void setAnimator(ShakeAnimator animator) {
        // The animator must be non-null, since its listener is set right away.
        this.animator = animator;
        animator.setListener(angleListener);
    }

    /** <p>停止所有晃动监听</p> */
    @Override
    public void stop() {
        stopAngleDetector();
        stopRotationDetector();
        stopShakeDetector();
    }

}
