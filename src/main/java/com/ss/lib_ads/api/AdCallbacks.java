/*
 * Callbacks that BannerAdHelper and InterstitialAdHelper report to, and the orientation that
 * BannerAdHelper sizes its container by.
 */
package com.ss.lib_ads.api;

import android.content.res.Configuration;

public class AdCallbacks {
    /**
     * onAdShow carries a code, onAdClosed a reason text and onError a message from the reporting
     * helper.
     */
    public interface BannerCallback {
        void onAdShow(int code);

        void onAdClicked();

        void onAdClosed(String reason);

        void onError(String message);
    }

    public interface InterstitialCallback {
        void onAdLoaded();

        void onAdShow(int code);

        void onAdClose();

        void onAdError();

        void onError(String message);
    }

    /**
     * A single process-wide holder of the orientation used to size banner containers.
     */
    public static class AdConfig {
        private static final AdConfig INSTANCE = new AdConfig();
        /**
         * Starts as portrait. setOrientation stores any int unchanged, and getOrientation returns
         * it as stored.
         */
        private int orientation = Configuration.ORIENTATION_PORTRAIT;

        public static AdConfig getInstance() {
            return INSTANCE;
        }

        public int getOrientation() {
            return orientation;
        }

        public void setOrientation(int orientation) {
            this.orientation = orientation;
        }
    }
}
