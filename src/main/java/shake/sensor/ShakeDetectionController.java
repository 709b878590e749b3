/*
 * Starts and stops shake detection with a detector and an animator.
 */
package shake.sensor;

public interface ShakeDetectionController {
    boolean start(SensorDetector detector);

    void setAnimator(ShakeAnimator animator);

    void stop();
}
