/*
 * Robolectric tests that start a local AdServer on port 18080 and initialize AdManager from a JSON
 * placement list. They check the feed and native ad paths from start to end: listener event order,
 * rendered text, exposure and click tracking requests recorded by the server, landing-page
 * intents, video playback reports and error codes. Shared helpers build listeners that append
 * event names to a list, count matching server requests while holding the list's lock, and build
 * an AdTrackState whose limits are all one. Loading and tracking run off the test thread, so each
 * server test waits with ApkDownloadTest.await before asserting.
 */
package ads.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.feed.TapFeedAdView;
import com.tapsdk.tapad.model.entities.AdResponseMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ad.apkdownload.ApkDownloadTest;
import adserver.AdServer;
import exposure.AdTrackState;
import exposure.ViewExposureTracker;

@RunWith(RobolectricTestRunner.class)
public class FeedAdTest {
    /**
     * One platform with a single feed placement, 1005, which the tests look up by the ad type
     * "feed"; the assertions expect this id to come back in the ad text "Ad 1005" and the landing
     * path /landing/1005.
     */
    static final String PLACEMENTS = "[{\"platformName\":\"taptap\",\"appId\":\"1\",\"appKey\":\"k\","
            + "\"placements\":[{\"adType\":\"feed\",\"placementId\":\"1005\"}]}]";

    /** Records the events; a rendered view is put on the activity's screen, as the game does. */
    static FeedListener record(final Activity activity, final List<String> events, final List<View> views) {
        return new FeedListener() {
            public void onFeedClick(String info) { events.add("click"); }
            public void onFeedClose() { events.add("close"); }
            public void onFeedError(String info) { events.add("error " + info); }
            // Progress is ignored, so the list holds only discrete events and the size-based waits
            // count nothing else.
            public void onFeedProgress(double progress) { }
            public void onFeedRender(View view, String info) {
                events.add("render");
                views.add(view);
                ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
            }
            public void onFeedShow() { events.add("show"); }
        };
    }

    /**
     * The double is appended as it arrives, so the expected string can pin an exact value such as
     * "progress 0.4".
     */
    static VideoListener record(final List<String> events) {
        return new VideoListener() {
            public void onVideoComplete(String extra) { events.add("complete " + extra); }
            public void onVideoError(String extra) { events.add("error " + extra); }
            public void onVideoProgress(double progress) { events.add("progress " + progress); }
            public void onVideoStart() { events.add("start"); }
        };
    }

    /**
     * Derived by substring replacement, so the feed placement 1005 becomes a native placement
     * 1006; the searched text must match PLACEMENTS exactly, or the string is left unchanged.
     */
    static final String NATIVE = PLACEMENTS.replace("\"feed\",\"placementId\":\"1005", "\"native\",\"placementId\":\"1006");

    /**
     * Returns how many recorded requests contain part anywhere in them. The list is locked while
     * it is streamed because the server adds requests concurrently with the test's reads.
     */
    public static int count(List<String> requests, String part) {
        synchronized (requests) {
            return (int) requests.stream().filter(r -> r.contains(part)).count();
        }
    }

    @Test
    public void aFeedAdIsRenderedShownExposedOnceAndOpensItsLandingPage() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            // the tracking thread drops what comes before it is ready: let it start, as it has in a running app
            ApkDownloadTest.await(() -> exposure.TrackerManager.trackerThread.handler != null);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AdManager.getInstance().init(activity.getApplication(), true, PLACEMENTS, null);
            List<String> events = new ArrayList<>();
            List<View> views = new ArrayList<>();
            AdManager.getInstance().showFeed("feed", activity, record(activity, events, views));
            // The wait only needs two events, but the exact equality that follows also proves that
            // render came before show and that no error arrived.
            ApkDownloadTest.await(() -> events.size() >= 2);
            assertEquals("[render, show]", events.toString());
            TapFeedAdView view = (TapFeedAdView) views.get(0);
            List<View> title = new ArrayList<>();
            // The cast is needed because findViewsWithText takes an ArrayList. The flag matches
            // text views whose text contains the string.
            view.findViewsWithText((ArrayList<View>) title, "Ad 1005", View.FIND_VIEWS_WITH_TEXT);
            assertEquals(1, title.size());

            // Once the first view report has arrived, a second layout pass and a 500 ms pause give
            // any duplicate report time to reach the server; the count must still be 1.
            ApkDownloadTest.await(() -> count(server.requests, "/track/view?") > 0);
            view.requestLayout();
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(500);
            assertEquals(1, count(server.requests, "/track/view?"));

            // One click must do three things: start an activity for the landing URL, add "click"
            // to the listener's events, and send a click tracking request.
            view.getAdImageView().performClick();
            Intent landing = Shadows.shadowOf(activity).getNextStartedActivity();
            assertNotNull(landing);
            assertEquals("http://localhost:18080/landing/1005", landing.getDataString());
            assertEquals("[render, show, click]", events.toString());
            ApkDownloadTest.await(() -> count(server.requests, "/track/click?") > 0);
            // Some recorded request must carry this exact fragment together with the placement id.
            assertTrue(count(server.requests, "-1005&area=3") > 0);
        }
    }

    @Test
    public void aSpaceWithoutAdsReportsTheErrorWithItsCode() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            // Makes the server answer placement 1005 with no ad. The listener then receives the
            // code and message joined by a colon, which record prefixes with "error ".
            server.spacesWithoutAds.add(1005L);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AdManager.getInstance().init(activity.getApplication(), true, PLACEMENTS, null);
            List<String> events = new ArrayList<>();
            AdManager.getInstance().showFeed("feed", activity, record(activity, events, new ArrayList<>()));
            ApkDownloadTest.await(() -> !events.isEmpty());
            assertEquals("[error -3:no ad returned]", events.toString());
        }
    }

    @Test
    public void aNativeViewPlaysItsAdsVideoInTheContainerAgainAtEachEndAndReportsItsPlay() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AdManager.getInstance().init(activity.getApplication(), true, NATIVE, null);
            FrameLayout container = new FrameLayout(activity);
            activity.setContentView(container);
            List<String> events = new ArrayList<>();
            // The view comes back already attached to the given container, as the next assertion
            // checks.
            View view = AdManager.getInstance().createNativeView("native", activity, container, true, 320, true, record(events));
            assertEquals(container, view.getParent());
            VideoView video = (VideoView) BannerAdTest.find(view, VideoView.class);
            ShadowVideoView player = Shadows.shadowOf(video);
            // The video path is set only after the ad has loaded in the background, so the test
            // polls until it is non-null.
            ApkDownloadTest.await(() -> player.getVideoPath() != null);
            assertEquals("http://localhost:18080/video/app1006.mp4", player.getVideoPath());

            // Simulates preparation with a 15000 ms duration and a position of 6000 ms. One second
            // of main-looper time then yields one progress report of 6000 / 15000 = 0.4.
            player.getOnPreparedListener().onPrepared(new MediaPlayer());
            player.setDuration(15000);
            video.seekTo(6000);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // the end: it plays again
            video.pause();
            // Completion reports "complete 1006" and starts playback again, so the player's state
            // is back to START.
            player.getOnCompletionListener().onCompletion(null);
            assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
            // An error with what 1 and extra -1004 is reported as "video error 1:-1004". The
            // expected list after three more seconds shows that no further progress was reported.
            player.getOnErrorListener().onError(null, 1, -1004);
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            assertEquals("[start, progress 0.4, complete 1006, error video error 1:-1004]", events.toString());
        }
    }

    @Test
    public void aNativeViewOfAnAdWithoutVideoOrOfASpaceWithoutAdsReportsAVideoError() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            // Placement 1006 first returns an ad without video, which gives a video error naming
            // the placement. It is then marked as having no ads, which gives code -3.
            server.spacesWithoutVideo.add(1006L);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AdManager.getInstance().init(activity.getApplication(), true, NATIVE, null);
            List<String> events = new ArrayList<>();
            AdManager.getInstance().createNativeView("native", activity, new FrameLayout(activity), false, 320, true, record(events));
            ApkDownloadTest.await(() -> !events.isEmpty());
            server.spacesWithoutAds.add(1006L);
            AdManager.getInstance().createNativeView("native", activity, new FrameLayout(activity), false, 320, true, record(events));
            // Waiting for more than one event ensures both errors have arrived, in request order,
            // before the comparison.
            ApkDownloadTest.await(() -> events.size() > 1);
            assertEquals("[error no video in the ad for 1006, error -3:no ad returned]", events.toString());
        }
    }

    @Test
    public void aFeedAdRegisteredWithoutCreativeViewsStillKeepsItsContainer() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AdManager.getInstance().init(activity.getApplication(), true, PLACEMENTS, null);
            List<TapFeedAd> ads = new ArrayList<>();
            // Loads through AdNativeManager directly, without AdManager, to obtain the TapFeedAd
            // object itself.
            com.ss.lib_ads.api.AdNativeManager.getInstance().createAdNative(activity, "1005").loadFeedAd(
                    new com.tapsdk.tapad.AdRequest.Builder().withSpaceId(1005).build(), new com.tapsdk.tapad.TapAdNative.FeedAdListener() {
                        public void onFeedAdLoad(TapFeedAd ad) { ads.add(ad); }
                        public void onError(int code, String message) { }
                    });
            ApkDownloadTest.await(() -> !ads.isEmpty());
            FrameLayout container = new FrameLayout(activity);
            // An empty creative-view list with null for every other argument must still leave the
            // container recorded on the ad.
            ads.get(0).registerViewForInteraction(container, new ArrayList<View>(), null, null, null, null, null);
            assertEquals(container, ((app.feed.TapFeedAdImpl) ads.get(0)).getFeedContainer());
        }
    }

    static AdTrackState state(List<String> clickUrls, List<String> exposureUrls) {
        AdResponseMessage.AdFrequency once = new AdResponseMessage.AdFrequency();
        // The chained assignment sets the pending, click and exposure limits all to 1.
        once.pendingLimit = once.clickLimit = once.exposureLimit = 1;
        return new AdTrackState(new AdResponseMessage.AdSettings(), new ArrayList<String>(), clickUrls, exposureUrls,
                new ArrayList<String>(), once, new ArrayList<String>(), new ArrayList<>(), false, 100);
    }

    @Test
    public void anExposureReportsTheExposureUrlsAndAClickTheClickUrls() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            ApkDownloadTest.await(() -> exposure.TrackerManager.trackerThread.handler != null);
            AdTrackState state = state(Arrays.asList("http://localhost:18080/track/click?t=1"), Arrays.asList("http://localhost:18080/track/view?t=1"));
            View view = new View(RuntimeEnvironment.getApplication());
            // Waiting for exactly one "/track/" request and then asserting it is the view URL
            // shows that an exposure sends no click URL. The click then adds exactly one more
            // request.
            state.onViewExposed(view);
            ApkDownloadTest.await(() -> count(server.requests, "/track/") == 1);
            assertEquals(1, count(server.requests, "/track/view?t=1"));
            state.onViewClicked(view);
            ApkDownloadTest.await(() -> count(server.requests, "/track/") == 2);
            assertEquals(1, count(server.requests, "/track/click?t=1"));
        }
    }

    @Test
    public void aViewTakenOffAndPutBackAtTheSamePlaceIsExposedAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This test never calls AdManager.init, so the application context is set here directly.
        core.AppContext.init(activity.getApplication());
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        View view = new View(activity);
        parent.addView(view, 100, 100);
        ViewExposureTracker tracker = new ViewExposureTracker(view);
        tracker.onStateReady(state(new ArrayList<String>(), new ArrayList<String>()));
        view.requestLayout();
        ShadowLooper.idleMainLooper();
        // A layout pass of the attached 100 by 100 view marks it as exposed once the state is
        // ready.
        assertTrue(tracker.originExposed);
        parent.removeView(view);
        // The view goes back into the same parent at the same size, and after the next idle the
        // tracker must report it as exposed again.
        parent.addView(view, 100, 100);
        ShadowLooper.idleMainLooper();
        assertTrue(tracker.originExposed);
    }
}
