/*
 * Tracks a tilt angle from accelerometer and magnetic-field events: each event updates its axis
 * array, a rotation matrix and orientation are computed from both, and the roll angle in degrees is
 * recorded against the minimum and maximum seen since the last reset. When the current angle lies
 * at least the threshold beyond either extreme, level 2 is sent to the listener. reset() must run
 * before reuse so the next reading starts a new range.
 */
package shake.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.renderscript.Matrix3f;

/**
 * 运动物体角度倾斜监听
 *
 */
public class TiltDetector implements SensorEventListener, SensorDetector {

    public ShakeLevelListener listener;

    /**
     * In degrees, compared with the spread of recorded angles.
     */
    public double threshold = 120d;      // 角度阀值
    public final float[] rotationMatrix = new float[9];
    public final float[] orientation = new float[3];
    public final float[] gravity = new float[3];//重力在三个轴向上的分量
    public final float[] geomagnetic = new float[3];//磁场在三个轴向上的分量

    /**
     * Sentinel meaning no angle has been recorded yet; the first reading seeds min, max and first.
     */
    public double first = Double.MIN_VALUE;
    public double min = 0d;
    public double max = 0d;

    /**
     * 四元数转换--匹配手机陀螺仪参考坐标系
     *
     * @param m 旋转矩阵
     * @return 四元数
     */
    public static double[] toQuaternion(Matrix3f m) {
        double[] r = new double[4];
        // The scalar part comes from the matrix trace, and the other three parts are divided by 4
        // times it, so a trace near -1 makes the divisor zero.
        r[0] = Math.sqrt(m.get(0, 0) + 1d + m.get(1, 1) + m.get(2, 2)) / 2;
        r[1] = (m.get(2, 1) - m.get(1, 2)) / (4 * r[0]);
        r[2] = (m.get(0, 2) - m.get(2, 0)) / (4 * r[0]);
        r[3] = (m.get(1, 0) - m.get(0, 1)) / (4 * r[0]);
        return r;
    }

    /**
     * <p>晃动监听</p>
     *
     * @param listener {@link ShakeLevelListener}
     */
    @Override
    public void setListener(ShakeLevelListener listener) {
        this.listener = listener;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    /**
     * <p>最小角度及最大角相差大于阀值角，则认为晃动</p>
     *
     * @param angle 当前角度
     */
    public final void recordAngle(float angle) {

        if (first == Double.MIN_VALUE) {
            min = angle;
            max = angle;
            first = angle;
        } else {

            // Example with the default threshold: first reading 10 sets min and max to 10; a
            // reading of 130 gives 130 - 10 = 120, which meets 120, so level 2 is reported. The
            // early return keeps min and max unchanged, so later readings that far out report
            // again until reset.
            if (angle - min >= threshold
                    || max - angle >= threshold) {

                if (listener != null) {
                    listener.onLevel(2);
                }
                return;
            }

            min = Math.min(min, angle);
            max = Math.max(max, angle);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Only the first three values are copied; the other array keeps its last reading, so
            // each event combines the newest values of both sensors.
            System.arraycopy(event.values, 0, gravity, 0, 3);
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, geomagnetic, 0, 3);
        }

        if (SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
            SensorManager.getOrientation(rotationMatrix, orientation);
            // orientation[2] is the roll in radians, from -π to π, so the recorded angle lies
            // between -180 and 180 degrees.
            float roll = (float) Math.toDegrees(orientation[2]);
            recordAngle(roll);
        }
    }

    /** <p>重置所有记录</p> */
    @Override
    public void reset(){
        min = 0d;
        max = 0d;
        first = Double.MIN_VALUE;
    }
}
