/*
 * Callbacks for an interstitial's playback and reward; AdManager.showInterstitial calls onError
 * itself when no placement matches.
 */
package ads.manager;

public interface InteractionListener {
    void onAdClosed();

    void onError(String error);

    void onInteractionPause();

    void onInteractionPlayError(String error);

    void onInteractionProgress(double progress);

    void onInteractionResume();

    void onInteractionReward();

    void onInteractionShow();

    void onInteractionStart();
}
