/*
 * Feeds fake sensor events to ShakeAnimationController through Robolectric's sensor manager
 * shadow. controller() builds an activity with an accelerometer and a magnetic-field sensor and
 * records each callback in levels. send() hands one event to every registered listener.
 * ShakeDetector reports level 1 and unregisters itself, while TiltDetector reports level 2 once
 * the device is tipped far enough.
 */
package shake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

import shake.detector.ShakeDetector;
import shake.sensor.ShakeAnimationController;
import shake.sensor.ShakeCallback;
import shake.sensor.TiltDetector;

@RunWith(RobolectricTestRunner.class)
public class ShakeControllerTest {
    /**
     * JUnit creates a new instance for each test, so each test starts with an empty list.
     */
    final List<String> levels = new ArrayList<>();
    /**
     * This is set by controller(), so send() only works after controller() has run.
     */
    ShadowSensorManager sensors;

    /** The game's activity on a device with an accelerometer and a magnetic-field sensor, and a controller for it. */
    ShakeAnimationController controller() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sensors = Shadows.shadowOf((SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE));
        // Both sensors are added before create(); AppStart notes that start returns false without
        // an accelerometer.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        return ShakeAnimationController.create(activity, new ShakeCallback() {
            public void onUnavailable() { levels.add("unavailable"); }
            public void onShakeLevel(int level) { levels.add("" + level); }
        });
    }

    void send(int type, float x, float y, float z) {
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(new float[]{x, y, z}).build();
        sensors.sendSensorEventToListeners(event);
    }

    @Test
    public void aShakeReportsLevelOneAndEndsDetectionWhileAStillDeviceReportsNone() {
        ShakeDetector detector = new ShakeDetector();
        assertTrue(controller().start(detector));
        // A resting device: only gravity, on z.
        send(Sensor.TYPE_ACCELEROMETER, 0, 0, SensorManager.GRAVITY_EARTH);
        // A 3 m/s² sideways push is too weak to report anything.
        send(Sensor.TYPE_ACCELEROMETER, 3, 0, SensorManager.GRAVITY_EARTH);
        assertEquals("[]", levels.toString());
        // Two strong 30 m/s² sideways readings in a row are enough for level 1.
        send(Sensor.TYPE_ACCELEROMETER, 30, 0, SensorManager.GRAVITY_EARTH);
        send(Sensor.TYPE_ACCELEROMETER, 30, 0, SensorManager.GRAVITY_EARTH);
        assertEquals("[1]", levels.toString());
        // After reporting, the detector is no longer registered with the sensor manager.
        assertFalse(sensors.hasListener(detector));
    }

    @Test
    public void aTiltFarEnoughReportsLevelTwo() {
        assertTrue(controller().start(new TiltDetector()));
        // The field reading is sent before any acceleration.
        send(Sensor.TYPE_MAGNETIC_FIELD, 0, 30, -30);
        send(Sensor.TYPE_ACCELEROMETER, 0, 0, SensorManager.GRAVITY_EARTH);
        // A slight tilt, still z-up, reports nothing.
        send(Sensor.TYPE_ACCELEROMETER, -3, 0, 9);
        assertEquals("[]", levels.toString());
        // Here z changes sign, from +9 to -8.5, so the device is tipped past horizontal, and level
        // 2 follows.
        send(Sensor.TYPE_ACCELEROMETER, -5, 0, -8.5f);
        assertEquals("[2]", levels.toString());
    }
}
