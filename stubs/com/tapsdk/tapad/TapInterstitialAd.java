// Stand-in for the outside code of this name, which no registry serves: only the members the project calls.
package com.tapsdk.tapad;

import android.app.Activity;

/** A loaded interstitial ad. */
public interface TapInterstitialAd {
    interface InterstitialAdInteractionListener {
        void onAdShow();

        void onAdClose();

        void onAdError();
    }

    void setInteractionListener(InterstitialAdInteractionListener listener);

    void show(Activity activity);

    void dispose();
}
