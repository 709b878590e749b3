/*
 * Callbacks for a video ad's start, progress, completion and error.
 */
package ads.manager;

public interface VideoListener {
    void onVideoComplete(String extra);

    void onVideoError(String extra);

    void onVideoProgress(double progress);

    void onVideoStart();
}
