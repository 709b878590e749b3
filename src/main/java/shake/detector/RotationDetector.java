package shake.detector;

public class RotationDetector {
}
