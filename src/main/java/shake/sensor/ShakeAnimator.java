package shake.sensor;

public interface ShakeAnimator {

    /** <p>开始动画</p> */
    void start();

    /**
     * <p>记录最近一次晃动角度对应的等级</p>
     *
     * @param level 晃动角度的等级
     */
    void setLevel(int level);

    /** <p>结束动画</p> */
    void stop();

    /** <p>暂停动画</p> */
    void pause();

    /**
     * <p>设置角度监听器</p>
     *
     * @param listener 角度监听器
     */
    void setListener(AngleListener listener);
}
