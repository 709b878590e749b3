package shake.sensor;

/** A sensor listener that turns motion into a level for its ShakeLevelListener. */
public interface SensorDetector {
    void reset();

    void setListener(ShakeLevelListener listener);
}
