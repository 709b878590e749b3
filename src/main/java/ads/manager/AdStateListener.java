/*
 * Lifecycle callbacks for ads. Init, show, hide, reward, finish and cancel each receive an AdInfo
 * that describes the ad.
 */
package ads.manager;

public interface AdStateListener {

    /**
     * Kinds of ad a callback can refer to, stored in AdInfo's adType field.
     */
    public enum AdType {
        AD_BANNER,
        AD_NATIVE,
        AD_INTERACTION,
        AD_FULLVIDEO,
        AD_REWARD,
        AD_SPLASH
    }

    void onAdInit(AdInfo info);

    void onAdShow(AdInfo info);

    void onAdHide(AdInfo info);

    void onAdReward(AdInfo info);

    void onAdFinish(AdInfo info);

    void onAdCancel(AdInfo info);

    /**
     * Mutable holder whose fields start as empty strings, a zero code and zero progress. Its
     * adType stays null until setAdType is called, so a listener reading it must allow for null.
     */
    public class AdInfo {
        private String url = "";
        private String title = "";
        private int code = 0;
        private String subtitle = "";
        private double progress = 0.0d;
        private AdType adType;

        public void setProgress(double progress) {
            this.progress = progress;
        }

        public AdType getAdType() {
            return this.adType;
        }

        public String getTitle() {
            return this.title;
        }

        public double getProgress() {
            return this.progress;
        }

        public int getCode() {
            return this.code;
        }

        public String getSubtitle() {
            return this.subtitle;
        }

        public String getUrl() {
            return this.url;
        }

        public void setAdType(AdType adType) {
            this.adType = adType;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }
    }
}
