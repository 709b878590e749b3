/*
 * Splash ad callbacks, registered through AdManager.showSplashAd and delivered through
 * SplashEvents.
 */
package ads.manager;

public interface SplashAdListener {
    void onAdClick();

    void onAdFailed(boolean requiredSplash, String info);

    void onAdLoaded();

    void onAdProgress(double progressMs);

    void onAdShow();

    void onAdSkip();

    void onAdTimeOver();
}
