// Stand-in for the outside code of this name, which no registry serves: only the members the project calls.
package com.tapsdk.tapad;

/** Loads ads for one ad space. */
public interface TapAdNative {
    interface BannerAdListener {
        void onBannerAdLoad(TapBannerAd ad);

        void onError(int code, String message);
    }

    interface InterstitialAdListener {
        void onInterstitialAdLoad(TapInterstitialAd ad);

        void onError(int code, String message);
    }

    interface FeedAdListener {
        void onFeedAdLoad(TapFeedAd ad);

        void onError(int code, String message);
    }

    interface SplashAdListener {
        void onSplashAdLoad(TapSplashAd ad);

        void onError(int code, String message);
    }

    void loadBannerAd(AdRequest request, BannerAdListener listener);

    void loadFeedAd(AdRequest request, FeedAdListener listener);

    void loadInterstitialAd(AdRequest request, InterstitialAdListener listener);

    void loadSplashAd(AdRequest request, SplashAdListener listener);
}
