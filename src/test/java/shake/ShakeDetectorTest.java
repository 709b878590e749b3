package shake;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.ArrayList;
import java.util.List;

import shake.detector.ShakeDetector;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {
    static SensorEvent accel(float x) {
        return SensorEventBuilder.newBuilder().setSensor(org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, 0, SensorManager.GRAVITY_EARTH}).build();
    }

    @Test
    public void aStrongShakeReportsLevelOneOnceUntilReset() {
        List<Integer> levels = new ArrayList<>();
        ShakeDetector detector = new ShakeDetector();
        detector.setListener(levels::add);
        detector.onSensorChanged(accel(3));
        assertEquals("[]", levels.toString());
        detector.onSensorChanged(accel(30));
        detector.onSensorChanged(accel(30));
        assertEquals("[1]", levels.toString());
        detector.reset();
        detector.onSensorChanged(accel(30));
        assertEquals("[1, 1]", levels.toString());
    }
}
