/*
 * Callbacks for a native ad's load, start, progress, click, reward, close and failure.
 */
package ads.manager;

public interface AdLoadListener {
    void onAdClick();

    void onAdClose();

    void onAdFailed(String info);

    void onAdLoaded();

    void onAdProgress(double progress);

    void onAdReward();

    void onAdStart();

    void onError(String error);
}
