package autoplay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.ads.AdScheduler;
import app.ui.AdManager;

/**
 * Auto-play: once started, checks every CHECK_SECONDS on the main thread and asks for an
 * interstitial whenever the "apad" task has cooled down for AdManager.interactionInterval.
 */
public class InterstitialAdListener {
    public static final long CHECK_SECONDS = 10;
    private static Handler handler;

    public static synchronized void init(Context context) {
        if (handler != null) {
            return;
        }
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AdScheduler.isCooledDown("apad", AdManager.interactionInterval)) {
                    AdManager.showInteractionAd();
                }
                handler.postDelayed(this, CHECK_SECONDS * 1000);
            }
        }, CHECK_SECONDS * 1000);
    }
}
