package shake.sensor;

/**
 * 晃动级别监听器
 *
 */
public interface ShakeLevelListener {

    /**
     * 晃动级别改变时回调，以便及时终止传感器监听
     *
     * @param level 级别值。<br/>
     */
    void onLevel(int level);
}
