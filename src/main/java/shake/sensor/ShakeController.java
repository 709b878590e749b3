package shake.sensor;

public interface ShakeController  {

    /** <p>启动传感器</p> */
    void startSensors();

    /** <p>停止传感器</p> */
    void stopSensors();

    /**
     * <p>是否启动传感器</p>
     *
     * @return true 表示已启动<br/>
     *     false 表示未启动<br/>
     */
    boolean isActive();

    /** <p>释放资源</p> */
    void release();
}
