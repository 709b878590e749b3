package shake.sensor;

public class ShakeDetectionController {
}
