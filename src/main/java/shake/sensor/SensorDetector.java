package shake.sensor;

public class SensorDetector {
}
