/*
 * Robolectric tests that drive banner, native, interaction and full-screen ads end to end through
 * AdManager and BannerAdHelper against a local AdServer on port 18080. They check the views put on
 * screen, listener events in order, the activities started and the requests the server logs.
 * PLACEMENTS maps only the interaction type to placement 1001, so the ads shown come from space
 * 1001 and other types are refused. find and count walk a view tree. record and recordLoad turn
 * listener calls into strings in a list, so a whole sequence is compared at once. The server's
 * spaceStyles and spacesWithoutAds change what it serves for a test.
 */
package ads.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ess.game.R;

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

import ad.apkdownload.ApkDownloadTest;
import ad.apkdownload.DownloadPresenter;
import ad.banner.TrainBannerView;
import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {
    /**
     * One platform with a single placement: type interaction, id 1001. Any type missing here gets
     * no placement id.
     */
    public static final String PLACEMENTS = "[{\"platformName\":\"taptap\",\"appId\":\"1\",\"appKey\":\"k\","
            + "\"placements\":[{\"adType\":\"interaction\",\"placementId\":\"1001\"}]}]";
    static View find(View view, Class<?> type) {
        // Searches depth-first in child order, checking the view itself first, and returns the
        // first match or null.
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static int count(View view, Class<?> type) {
        // Counts the view itself and every descendant of the type, nested matches included.
        int n = type.isInstance(view) ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            n += count(((ViewGroup) view).getChildAt(i), type);
        }
        return n;
    }

    /**
     * Progress is ignored, so the list holds only discrete events such as [show, click].
     */
    static BannerListener record(final List<String> events) {
        return new BannerListener() {
            public void onBannerClick() { events.add("click"); }
            public void onBannerClose() { events.add("close"); }
            public void onBannerError(String extra) { events.add("error " + extra); }
            public void onBannerProgress(double progress) { }
            public void onBannerShow() { events.add("show"); }
        };
    }

    /**
     * Failures come in as "failed ..." or "error ...", so a test can tell which callback fired.
     */
    static AdLoadListener recordLoad(final List<String> events) {
        return new AdLoadListener() {
            public void onAdClick() { events.add("click"); }
            public void onAdClose() { events.add("close"); }
            public void onAdFailed(String info) { events.add("failed " + info); }
            public void onAdLoaded() { events.add("loaded"); }
            public void onAdProgress(double progress) { }
            public void onAdReward() { }
            public void onAdStart() { events.add("start"); }
            public void onError(String error) { events.add("error " + error); }
        };
    }

    @Test
    public void interactionBannerIsLoadedFromTheAdServerShownAndOpensItsLandingPage() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            Application app = RuntimeEnvironment.getApplication();
            // init reports success for a valid placements string.
            assertTrue(AdManager.getInstance().init(app, true, PLACEMENTS, null));
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            final List<String> events = new ArrayList<>();
            boolean started = AdManager.getInstance().showBannerAd("interaction", activity, 100, 100, record(events));
            assertTrue(started);
            // Polls for up to about 5 seconds, running main-looper tasks so the show callback
            // posted after the load arrives.
            for (int i = 0; i < 100 && events.isEmpty(); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("[show]", events.toString());
            // The ad request names placement 1001 as the item id.
            assertTrue(String.join("\n", server.requests).contains("\"id\":1001"));

            View root = activity.getWindow().getDecorView();
            TrainBannerView banner = (TrainBannerView) find(root, TrainBannerView.class);
            assertNotNull(banner);
            // The served title carries the space id, so the text shows which ad was bound.
            assertEquals("Ad 1001", ((TextView) banner.findViewById(R.id.title_text_view)).getText().toString());

            banner.performClick();
            // The click opens the landing page through an ACTION_VIEW intent.
            Intent landing = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, landing.getAction());
            assertEquals("http://localhost:18080/landing/1001", landing.getDataString());
            assertEquals("[show, click]", events.toString());
            // area=3 is the whole-view click area, matching a click on the banner itself. The
            // track id ends with the space id.
            String click = "/track/click\\?track_id=.*-1001&area=3 .*";
            // Waits up to about 5 seconds for the click report to reach the server.
            for (int i = 0; i < 100 && !String.join("\n", server.requests).matches("(?s).*" + click); i++) {
                Thread.sleep(50);
            }
            assertTrue(String.join("\n", server.requests), String.join("\n", server.requests).matches("(?s).*" + click));
        }
    }

    @Test
    public void theBannersButtonDownloadsTheAdvertisedApkAndHandsItToTheInstaller() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            Activity activity = ApkDownloadTest.prepareDownloads();
            AdManager.getInstance().init(activity.getApplication(), true, PLACEMENTS, null);
            List<String> events = new ArrayList<>();
            AdManager.getInstance().showBannerAd("interaction", activity, 100, 100, record(events));
            ApkDownloadTest.await(() -> !events.isEmpty());
            TrainBannerView banner = (TrainBannerView) find(activity.getWindow().getDecorView(), TrainBannerView.class);
            // Clicking the body starts the APK download instead of opening a landing page.
            banner.findViewById(R.id.interaction_body_content).performClick();
            // Reads the state from the banner's own download presenter.
            ApkDownloadTest.await(() -> banner.downloadManager.getState() == DownloadPresenter.State.COMPLETE);
            assertTrue(String.join("\n", server.requests).contains("/apk/app1001.apk"));
            // Once the download completes, the title switches to the install prompt.
            assertEquals(activity.getString(R.string.tapad_banner_train_interaction_title_install),
                    ((TextView) banner.findViewById(R.id.interaction_title)).getText().toString());
            // The finished download leads on to the installer intent with the APK MIME type.
            Intent install = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue(install.getDataString().startsWith("content://com.ess.game.com.tds.ad.fileprovider/"));
        }
    }

    @Test
    public void aWavesBannerShowsTheAdReportsItsViewOnceAndOpensTheLandingPage() throws Exception {
        ad.banner.WavesBannerView banner = null;
        // the waves banner's animation restarts itself: its frames wait for the clock, as on a device
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        try (AdServer server = new AdServer(18080)) {
            // Serving style 2 for space 1001 makes the banner a waves banner, which the cast below
            // relies on.
            server.spaceStyles.put(1001L, 2);
            // Waits for the tracker thread, so the view report can be sent.
            ApkDownloadTest.await(() -> exposure.TrackerManager.trackerThread.handler != null);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AdManager.getInstance().init(activity.getApplication(), true, PLACEMENTS, null);
            List<String> events = new ArrayList<>();
            AdManager.getInstance().showBannerAd("interaction", activity, 100, 100, record(events));
            for (int i = 0; i < 100 && FeedAdTest.count(server.requests, "/track/view?") == 0; i++) {
                Thread.sleep(50);
                // Advancing the clock in 20 ms steps runs delayed main-thread tasks in small
                // increments instead of jumping far ahead.
                ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
            assertEquals("[show]", events.toString());
            banner = (ad.banner.WavesBannerView) find(activity.getWindow().getDecorView(), ad.banner.WavesBannerView.class);
            ArrayList<View> title = new ArrayList<>();
            banner.findViewsWithText(title, "Ad 1001", View.FIND_VIEWS_WITH_TEXT);
            assertEquals(1, title.size());
            // Exactly one view report, even after repeated looper runs. On failure the message
            // shows the request log.
            assertEquals(server.requests.toString(), 1, FeedAdTest.count(server.requests, "/track/view?"));

            banner.performClick();
            // The waves banner opens the same landing URL as the train banner.
            assertEquals("http://localhost:18080/landing/1001", Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
            assertEquals("[show, click]", events.toString());
            // taken off the screen, its animation stops for good
            ((ViewGroup) banner.getParent()).removeView(banner);
            // Once detached from the window, the animator is no longer started.
            assertFalse(banner.waveAnimator.isStarted());
        } finally {
            // it would restart on any end: stop it for good before frames run unpaused again
            if (banner != null) {
                banner.waveAnimator.removeAllListeners();
                banner.waveAnimator.cancel();
            }
            // Unpausing comes last, after nothing is left to animate, so later tests get normal
            // frames.
            org.robolectric.shadows.ShadowChoreographer.setPaused(false);
        }
    }

    @Test
    public void typesWithoutAPlacementAreRefusedWithoutAnyRequest() {
        // No server is opened; each call below is answered from the placements alone.
        AdManager.getInstance().init(RuntimeEnvironment.getApplication(), true, PLACEMENTS, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Type banner has no placement in PLACEMENTS, so showBannerAd returns false.
        assertFalse(AdManager.getInstance().showBannerAd("banner", activity, 100, 100, null));
        assertNull(AdManager.getInstance().createStyledNativeView("feed", activity, unit.LengthUnit.Percent, null, 1, 1, false, null));
        // A type without a placement yields an empty id, not null.
        assertEquals("", AdManager.getInstance().getPlacementId("video"));
        assertEquals("1001", AdManager.getInstance().getPlacementId("interaction"));
    }

    @Test
    public void aNativeViewOfTheBannerTellsItsListenerOfItsShowClickCloseAndAFailedLoad() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AdManager.getInstance().init(activity.getApplication(), true, PLACEMENTS, null);
            FrameLayout container = new FrameLayout(activity);
            activity.setContentView(container);
            List<String> events = new ArrayList<>();
            AdManager.getInstance().loadNativeView("interaction", activity, container, 50, 30, false, recordLoad(events));
            ApkDownloadTest.await(() -> !events.isEmpty());
            TrainBannerView banner = (TrainBannerView) find(container, TrainBannerView.class);
            banner.performClick();
            // closeView is the banner's close control, and clicking it ends the sequence with
            // close.
            banner.closeView.performClick();
            // loaded and start both come before the click, all from one load.
            assertEquals("[loaded, start, click, close]", events.toString());

            // From here on the server returns no ad for space 1001.
            server.spacesWithoutAds.add(1001L);
            List<String> failed = new ArrayList<>();
            AdManager.getInstance().loadNativeView("interaction", activity, new FrameLayout(activity), 50, 30, false, recordLoad(failed));
            ApkDownloadTest.await(() -> !failed.isEmpty());
            // A missing ad arrives through onError with code -3, not through onAdFailed, and
            // nothing else is recorded.
            assertEquals("[error onError code:-3,msg:no ad returned]", failed.toString());
        }
    }

    @Test
    public void showInteractionAndShowFullVideoPutThePlacementsAdOnTheScreen() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AdManager.getInstance().init(activity.getApplication(), true, PLACEMENTS, null);
            AdManager.getInstance().showInteraction("interaction", activity);
            // showInteraction puts the ad in a dialog, and the test waits for Robolectric to
            // record it.
            ApkDownloadTest.await(() -> ShadowDialog.getLatestDialog() != null);
            android.app.Dialog interaction = ShadowDialog.getLatestDialog();
            assertTrue(interaction.isShowing());
            // The dialog holds a train banner for the interaction ad.
            assertNotNull(find(interaction.getWindow().getDecorView(), TrainBannerView.class));
            // the next ad, loaded while this one shows, is kept after its close
            ApkDownloadTest.await(() -> FeedAdTest.count(server.requests, "/ad/request") == 2);
            // Gives the second ad time to arrive and its callbacks time to run before the dismiss,
            // so the ready check reflects it.
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
            interaction.dismiss();
            ShadowLooper.idleMainLooper();
            // The preloaded ad survives the dismiss, so the placement is ready again at once.
            assertTrue(AdManager.getInstance().isPlacementReady("interaction"));

            AdManager.getInstance().showFullVideo("interaction", activity, 0);
            // Waits for a dialog other than the dismissed one.
            ApkDownloadTest.await(() -> ShadowDialog.getLatestDialog() != interaction);
            // The full video call reuses the interaction placement and shows its ad in a new
            // dialog.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TrainBannerView.class));
        }
    }

    @Test
    public void aBannerShownAgainOrRefreshedReplacesTheLastOneAndAfterACloseNoneComes() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AdManager.getInstance().init(activity.getApplication(), true, PLACEMENTS, null);
            List<String> events = new ArrayList<>();
            AdManager.getInstance().showBannerAd("interaction", activity, 100, 100, record(events));
            ApkDownloadTest.await(() -> events.size() == 1);
            // Showing again at the same placement gives a second show event but, as checked below,
            // still one banner on screen.
            AdManager.getInstance().showBannerAd("interaction", activity, 100, 100, record(events));
            ApkDownloadTest.await(() -> events.size() == 2);
            // one refresh cycle: the next banner comes once, in place of the one shown
            ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
            ApkDownloadTest.await(() -> events.size() == 3);
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
            assertEquals("[show, show, show]", events.toString());
            // Three requests in all: two shows and one refresh.
            assertEquals(3, FeedAdTest.count(server.requests, "/ad/request"));
            // Each new banner replaced the one before it, so only one remains in the window.
            assertEquals(1, count(activity.getWindow().getDecorView(), TrainBannerView.class));

            // closed while the next refresh's request is on its way
            ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
            // destroyAd runs after the next refresh's request was triggered, so that request's
            // reply arrives after the close.
            AdManager.getInstance().destroyAd("interaction", activity);
            ApkDownloadTest.await(() -> FeedAdTest.count(server.requests, "/ad/request") == 4);
            Thread.sleep(300);
            // Another 60 seconds of clock and a pause give any late reply or further refresh a
            // chance to show, yet the list stays at three shows.
            ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS);
            assertEquals("[show, show, show]", events.toString());
            // The close removed the banner, and the late reply put none back.
            assertEquals(0, count(activity.getWindow().getDecorView(), TrainBannerView.class));
        }
    }

    @Test
    public void aBannerClosedByTheGameAndThenByItsButtonWithTheParentOptionReportsTheGamesReason() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AdManager.getInstance().init(activity.getApplication(), true, PLACEMENTS, null);
            FrameLayout parent = new FrameLayout(activity);
            FrameLayout container = new FrameLayout(activity);
            parent.addView(container);
            activity.setContentView(parent);
            final List<String> events = new ArrayList<>();
            com.ss.lib_ads.api.BannerAdHelper helper = new com.ss.lib_ads.api.BannerAdHelper();
            // showAd takes type banner with placement 1001, and its callback records shows and
            // close reasons.
            helper.showAd("banner", "1001", activity, container, false, 0, true, new com.ss.lib_ads.api.AdCallbacks.BannerCallback() {
                public void onAdShow(int code) { events.add("show"); }
                public void onAdClicked() { }
                public void onAdClosed(String reason) { events.add("closed " + reason); }
                public void onError(String message) { events.add("error"); }
            });
            ApkDownloadTest.await(() -> !events.isEmpty());
            TrainBannerView banner = (TrainBannerView) find(container, TrainBannerView.class);
            // The game closes the ad with its own reason before the close button is pressed.
            helper.closeAd("game");
            banner.closeView.performClick();
            // Only one close is reported, carrying the game's reason. The later button click adds
            // no second closed event.
            assertEquals("[show, closed game]", events.toString());
        }
    }
}
