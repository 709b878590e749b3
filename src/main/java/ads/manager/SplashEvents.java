/*
 * Holds the one SplashAdListener currently registered, in a shared instance created on first use,
 * and forwards splash events to it. AdManager.showSplashAd sets the listener before starting a
 * splash, and each notify method then calls the matching listener method. Registering a listener
 * replaces the previous one, so only the most recently registered listener receives events. A
 * notify call made while no listener is set is dropped silently.
 */
package ads.manager;

public class SplashEvents {
    private static SplashEvents instance;
    private SplashAdListener listener;

    public static SplashEvents getInstance() {
        if (instance == null) {
            instance = new SplashEvents();
        }
        return instance;
    }

    private SplashEvents() {
    }

    public void setListener(SplashAdListener listener) {
        this.listener = listener;
    }

    public SplashAdListener getListener() {
        return this.listener;
    }

    /**
     * Each notify method reads the field into a local once, so the null check and the call use the
     * same listener even if setListener runs in between.
     */
    public void notifyFailed(boolean required, String info) {
        SplashAdListener splashAdListener = this.listener;
        if (splashAdListener != null) {
            splashAdListener.onAdFailed(required, info);
        }
    }

    public void notifyLoaded() {
        SplashAdListener splashAdListener = this.listener;
        if (splashAdListener != null) {
            splashAdListener.onAdLoaded();
        }
    }

    public void notifyProgress(double value) {
        SplashAdListener splashAdListener = this.listener;
        if (splashAdListener != null) {
            splashAdListener.onAdProgress(value);
        }
    }

    public void notifyClick() {
        SplashAdListener splashAdListener = this.listener;
        if (splashAdListener != null) {
            splashAdListener.onAdClick();
        }
    }

    public void notifyShow() {
        SplashAdListener splashAdListener = this.listener;
        if (splashAdListener != null) {
            splashAdListener.onAdShow();
        }
    }

    public void notifySkip() {
        SplashAdListener splashAdListener = this.listener;
        if (splashAdListener != null) {
            splashAdListener.onAdSkip();
        }
    }

    public void notifyTimeOver() {
        SplashAdListener splashAdListener = this.listener;
        if (splashAdListener != null) {
            splashAdListener.onAdTimeOver();
        }
    }
}
