package shake.sensor;

/**
 * 晃动角度监听器
 *
 */
public interface AngleListener {

    /**
     * 晃动角度改变时回调
     *
     * @param angle 角度值。<br/>
     */
    void onAngle(int angle);
}
