/*
 * Runs AdManager's splash ad against a local AdServer on port 18080 under Robolectric. It sets up
 * one splash placement, shows the splash on a fresh activity and records each listener callback as
 * a word, in the order the callbacks arrive. One test runs the main looper for six seconds and
 * expects the countdown to end in time-over, the dialog to close and the server to get exactly one
 * view report of 2500 ms. The other test dismisses the dialog early and expects a skip.
 */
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
import java.util.concurrent.TimeUnit;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {
    /**
     * One platform with one splash placement; the second test checks that its id, 1003, appears in
     * the ad request body sent to the server.
     */
    static final String PLACEMENTS = "[{\"platformName\":\"taptap\",\"appId\":\"1\",\"appKey\":\"k\","
            + "\"placements\":[{\"adType\":\"splash\",\"placementId\":\"1003\"}]}]";

    /**
     * Each callback appends one word to a list that stays live after the method returns. The
     * second test relies on this when it dismisses the dialog and reads the list again.
     */
    static List<String> showSplash(Activity activity) throws InterruptedException {
        final List<String> events = new ArrayList<>();
        AdManager.getInstance().showSplashAd("splash", activity, "", 0, true, new SplashAdListener() {
            public void onAdClick() { events.add("click"); }
            public void onAdFailed(boolean requiredSplash, String info) { events.add("failed"); }
            public void onAdLoaded() { events.add("loaded"); }
            public void onAdProgress(double progressMs) { events.add("tick"); }
            public void onAdShow() { events.add("show"); }
            public void onAdSkip() { events.add("skip"); }
            public void onAdTimeOver() { events.add("timeOver"); }
        });
        // Loading is awaited by sleeping 50 ms and then draining the main looper, for up to 100
        // rounds (about 5 s). One drain can run several callbacks, so the list may already hold
        // more than two entries when the loop ends, as the second test's three entries show.
        for (int i = 0; i < 100 && events.size() < 2; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return events;
    }

    @Test
    public void splashCountsDownReportsItsViewOnceAndEndsAsTimeOver() throws Exception {
        // Closing the server stops it, which frees port 18080 for the next test.
        try (AdServer server = new AdServer(18080)) {
            AdManager.getInstance().init(RuntimeEnvironment.getApplication(), true, PLACEMENTS, null);
            // Waits up to 5 s for the tracker thread's handler before the splash starts; only this
            // test checks tracker reports.
            for (int i = 0; i < 100 && exposure.TrackerManager.getInstance().trackerThread.handler == null; i++) {
                Thread.sleep(50);
            }
            List<String> events = showSplash(Robolectric.buildActivity(Activity.class).setup().get());
            // Advancing the main looper's clock by 6 s runs the countdown's delayed tasks.
            // Together with the tick seen during loading, this gives six ticks before the
            // time-over.
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            assertEquals("[loaded, show, tick, tick, tick, tick, tick, tick, timeOver]", events.toString());
            assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
            // the countdown's view report, with the 2.5 s it was seen for, goes out once
            for (int i = 0; i < 100 && !String.join("\n", server.requests).contains("&duration=2500"); i++) {
                Thread.sleep(50);
            }
            // The extra 200 ms gives any second copy of the report time to arrive, so the count
            // below can catch a duplicate.
            Thread.sleep(200);
            // The split uses limit -1, which keeps trailing empty parts, so n matches always give
            // n+1 parts. For example, "x /track/view?t&duration=2500" gives 2 parts, so 1.
            // Requests are stored as "uri body", and [^ ]* stops at the space, so a match stays
            // within one request's path and query.
            assertEquals(1, String.join("\n", server.requests).split("/track/view\\?[^ ]*&duration=2500", -1).length - 1);
        }
    }

    @Test
    public void splashLoadsShowsAndReportsTheSkipToItsListener() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            AdManager.getInstance().init(RuntimeEnvironment.getApplication(), true, PLACEMENTS, null);
            List<String> events = showSplash(Robolectric.buildActivity(Activity.class).setup().get());
            assertEquals("[loaded, show, tick]", events.toString());
            assertEquals(true, String.join("\n", server.requests).contains("\"id\":1003"));
            // Dismissing the dialog before the countdown ends must reach the listener as a skip
            // once the looper runs.
            ShadowDialog.getLatestDialog().dismiss();
            ShadowLooper.idleMainLooper();
            assertEquals("[loaded, show, tick, skip]", events.toString());
        }
    }
}
