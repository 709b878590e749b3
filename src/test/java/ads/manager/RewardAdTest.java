/*
 * Robolectric tests for the reward placement. The first follows the game's path through
 * app.ui.AdManager: the loading and ad dialogs, the countdown in the dialog title, server-side
 * reward verification, the reward callback and the close callback. The second covers error paths
 * through AdManager.showInterstitial: a failed load, an ad without video, and an ad type with no
 * placement. Listener callbacks append names to lists, which are compared with the expected order.
 */
package ads.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class RewardAdTest {
    /**
     * A single reward placement, 2002. The second test rewrites the id to 2003 and 2004 so that
     * each load uses a space with no ad loaded before.
     */
    static final String PLACEMENTS = "[{\"platformName\":\"taptap\",\"appId\":\"1\",\"appKey\":\"k\","
            + "\"placements\":[{\"adType\":\"reward\",\"placementId\":\"2002\"}]}]";

    /**
     * Only close, error, play error and show are recorded, so the expected lists contain just
     * those names.
     */
    static InteractionListener record(final List<String> events) {
        return new InteractionListener() {
            public void onAdClosed() { events.add("closed"); }
            public void onError(String error) { events.add("error"); }
            public void onInteractionPause() { }
            public void onInteractionPlayError(String error) { events.add("playError"); }
            public void onInteractionProgress(double progress) { }
            public void onInteractionResume() { }
            public void onInteractionReward() { }
            public void onInteractionShow() { events.add("show"); }
            public void onInteractionStart() { }
        };
    }

    /**
     * Polls at most 100 times, 50 ms apart, idling the main looper each round (about five
     * seconds). It returns quietly on timeout and leaves the failure to the assertion that
     * follows.
     */
    static void await(List<String> events) throws InterruptedException {
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void theGamesRewardVideoCountsDownVerifiesAtTheServerRewardsAndReportsItsClose() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            AdManager.getInstance().init(RuntimeEnvironment.getApplication(), true, PLACEMENTS, null);
            Robolectric.buildActivity(com.fire.unitybridge.MainActivity.class).setup();
            final List<String> events = new ArrayList<>();
            app.ui.AdManager.setAdCallback(new game.ad.callback.AdCallback() {
                public void onRewardResult(boolean hasReward, String info) { events.add("reward " + hasReward + " " + info); }
                public void onAdClosed(String info) { events.add("closed " + info); }
                public void onClick(String info) { }
                public void onError(String info) { events.add("error"); }
            });
            app.ui.AdManager.showRewardVideo("tip");
            // the loading dialog, then the ad's
            for (int i = 0; i < 100 && ShadowDialog.getShownDialogs().size() < 2; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            // The ad request sent to the server must name the placement id 2002.
            assertTrue(String.join("\n", server.requests).contains("\"id\":2002"));

            ShadowDialog dialog = Shadows.shadowOf(ShadowDialog.getLatestDialog());
            // Five seconds of main-looper time move the countdown shown in the dialog title. Nine
            // more pass its end and trigger the verify request, which is polled for on the server
            // without idling the looper.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            assertEquals("11 秒 ", dialog.getTitle().toString());
            ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
            for (int i = 0; i < 100 && !String.join("\n", server.requests).contains("/ad-config/reward_verify"); i++) {
                Thread.sleep(50);
            }
            // (?s) lets .* cross line breaks, while [^\n]* keeps the -2002" match on the same line
            // as the verify path.
            assertTrue(String.join("\n", server.requests).matches("(?s).*/ad-config/reward_verify \\{[^\n]*-2002\".*"));
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            // The reward callback receives true plus the tag that was passed to showRewardVideo.
            assertEquals("[reward true tip]", events.toString());

            // Dismissing the ad's dialog triggers the close callback with the same tag.
            ShadowDialog.getLatestDialog().dismiss();
            ShadowLooper.idleMainLooper();
            assertEquals("[reward true tip, closed tip]", events.toString());
            // released during the end countdown: it no longer ticks
            String title = dialog.getTitle().toString();
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertEquals(title, dialog.getTitle().toString());
        }
    }

    @Test
    public void aFailedLoadOrAnAdWithoutVideoReachesTheListenerAndAMissingPlacementIsReportedAtOnce() throws Exception {
        // a space that no ad was loaded for before (a shown ad preloads the next one of its space)
        AdManager.getInstance().init(RuntimeEnvironment.getApplication(), true, PLACEMENTS.replace("2002", "2003"), null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();
        // No AdServer runs here, so the load fails and only the listener's error is recorded.
        AdManager.getInstance().showInterstitial("reward", activity, record(events));
        await(events);
        assertEquals("[error]", events.toString());

        // an ad without a video can't be played for the reward
        try (AdServer server = new AdServer(18080)) {
            // Without a video, the listener gets playError before show. Twenty seconds of idling
            // confirms that nothing else follows.
            server.spacesWithoutVideo.add(2004L);
            AdManager.getInstance().init(RuntimeEnvironment.getApplication(), true, PLACEMENTS.replace("2002", "2004"), null);
            List<String> noVideo = new ArrayList<>();
            AdManager.getInstance().showInterstitial("reward", activity, record(noVideo));
            await(noVideo);
            ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
            assertEquals("[playError, show]", noVideo.toString());
        }

        List<String> missing = new ArrayList<>();
        // "splash" has no placement, so the call returns false and the error is already recorded
        // without any wait.
        assertTrue(!AdManager.getInstance().showInterstitial("splash", activity, record(missing)));
        assertEquals("[error]", missing.toString());
    }
}
