package ads.manager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {
    static final String PLACEMENTS = "[{\"platformName\":\"taptap\",\"appId\":\"1\",\"appKey\":\"k\","
            + "\"placements\":[{\"adType\":\"splash\",\"placementId\":\"1003\"}]}]";

    @Test
    public void splashLoadsShowsAndReportsTheSkipToItsListener() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            AdManager.getInstance().init(RuntimeEnvironment.getApplication(), true, PLACEMENTS, null);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            final List<String> events = new ArrayList<>();
            AdManager.getInstance().showSplashAd("splash", activity, "", 0, true, new SplashAdListener() {
                public void onAdClick() { events.add("click"); }
                public void onAdFailed(boolean requiredSplash, String info) { events.add("failed"); }
                public void onAdLoaded() { events.add("loaded"); }
                public void onAdProgress(double progressMs) { }
                public void onAdShow() { events.add("show"); }
                public void onAdSkip() { events.add("skip"); }
                public void onAdTimeOver() { events.add("timeOver"); }
            });
            for (int i = 0; i < 100 && events.size() < 2; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("[loaded, show]", events.toString());
            assertEquals(true, String.join("\n", server.requests).contains("\"id\":1003"));
            ShadowDialog.getLatestDialog().dismiss();
            ShadowLooper.idleMainLooper();
            assertEquals("[loaded, show, skip]", events.toString());
        }
    }
}
