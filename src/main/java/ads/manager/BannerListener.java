/*
 * Callbacks for a banner's show, click, progress, error and close.
 */
package ads.manager;

public interface BannerListener {
    void onBannerClick();

    void onBannerClose();

    void onBannerError(String extra);

    void onBannerProgress(double progress);

    void onBannerShow();
}
