package shake.sensor;

/**
 * 晃动回调
 *
 */
public interface ShakeCallback {

    /** 不可用 **/
    void onUnavailable();

    /**
     * 晃动级别
     *
     * @param level 级别值
     */
    void onShakeLevel(int level);

}
