package config;

import app.feed.TapFeedAdImpl;
import com.tapsdk.tapad.model.entities.AdInfo;

/** Resolves the ad info a feed ad acts on: the given info, or the ad's own when none is given. */
public class AdInfoHelper {
    private final TapFeedAdImpl ad;

    private AdInfoHelper(TapFeedAdImpl ad) {
        this.ad = ad;
    }

    public static AdInfoHelper of(TapFeedAdImpl ad) {
        return new AdInfoHelper(ad);
    }

    public static AdInfo resolveInfo(AdInfo info, AdInfoHelper helper) {
        return info != null ? info : helper.ad.adInfo;
    }
}
