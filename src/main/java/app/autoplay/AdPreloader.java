package app.autoplay;

import android.content.Context;

import ads.manager.AdManager;

/** Loads the reward video ahead of time once the ad manager is initialised, and again after each interstitial. */
public class AdPreloader {
    private static Context context;

    public static void preload(Context context) {
        AdPreloader.context = context;
        if (AdManager.getInstance().isInitialized()) {
            AdManager.getInstance().loadReward("reward", context, 0, 0);
        }
    }

    public static void onInteractionShown() {
        if (context != null) {
            preload(context);
        }
    }
}
