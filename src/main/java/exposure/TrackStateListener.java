/*
 * Callbacks marking the start and end of tracking and when a state is ready.
 */
package exposure;

public interface TrackStateListener {
    void onTrackStart();
    void onStateReady(AdTrackState state);
    void onTrackEnd();
}
