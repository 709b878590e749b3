// Stand-in for the outside code of this name, which no registry serves: only the members the project calls.
package com.tapsdk.tapad;

import android.app.Activity;

/** A loaded splash ad: shown with a countdown that ends it unless it is skipped first. */
public interface TapSplashAd {
    interface SplashInteractionListener {
        void onAdShow();

        void onAdSkip();

        void onAdTimeOver();

        void onProgress(long remainingMs);

        void onAdError();
    }

    void setSplashInteractionListener(SplashInteractionListener listener);

    void show(Activity activity);

    void dispose();
}
