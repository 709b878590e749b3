// Stand-in for the outside code of this name, which no registry serves: only the members the project calls.
package com.tapsdk.tapad;

import android.view.View;

/** A loaded banner ad: its view and the listener that hears what happens on it. */
public interface TapBannerAd {
    interface BannerInteractionListener {
        void onAdShow();

        void onAdClose();

        void onAdClick();

        void onDownloadClick();
    }

    void setBannerInteractionListener(BannerInteractionListener listener);

    View getBannerView();
}
