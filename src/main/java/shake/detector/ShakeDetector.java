package shake.detector;

public class ShakeDetector {
}
