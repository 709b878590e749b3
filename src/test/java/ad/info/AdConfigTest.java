/*
 * Robolectric tests of the server-facing parts of the SDK against a local AdServer on port 18080.
 * They cover the configuration fetch and its feature flags, the device report, the OAID lookup,
 * tracking URLs, mapping HTTP errors to exceptions, game event reports, user action reports,
 * preloading and ad material. Most tests start through AdManager.init with
 * BannerAdTest.PLACEMENTS, wait with ApkDownloadTest.await and count server requests with
 * FeedAdTest.count. servedAd fetches a real served ad, so later calls use ids the server knows. A
 * test that needs a fresh state resets it itself, as with the cached configuration.
 */
package ad.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.UserAction;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.AdRequestMessage;
import com.tapsdk.tapad.model.entities.ApkInfoDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;

import ad.apkdownload.ApkDownloadTest;
import ads.manager.AdManager;
import ads.manager.BannerAdTest;
import ads.manager.FeedAdTest;
import adserver.AdServer;
import config.PreferenceStore;
import core.AdRequestClient;
import net.error.ApiException;

@RunWith(RobolectricTestRunner.class)
public class AdConfigTest {
    @Test
    public void initFetchesTheSdkConfigurationAndAppliesItsFeatureFlags() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            AdConfigManager.getInstance().cachedConfig = null; // a fresh process: one fetch
            Application app = RuntimeEnvironment.getApplication();
            AdManager.getInstance().init(app, true, BannerAdTest.PLACEMENTS, null);
            // The fetch finishes off the calling thread, so the test polls until the cached config
            // appears.
            ApkDownloadTest.await(() -> AdConfigManager.getInstance().getCachedConfig() != null);
            assertEquals(3000, AdConfigManager.getInstance().getSplashTimeoutMillis());
            // The whitelist is stored as JSON array text, here holding the single host the server
            // names.
            assertEquals("[\"localhost\"]", PreferenceStore.getInstance().get("net_host_whitelist", String.class, ""));
        }
    }

    @Test
    public void aConfigurationWithoutAHostWhitelistIsTakenWithAnEmptyOne() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            // Replaces the served config with one that has a splash timeout but no web site list.
            server.publish("/sdk-config/global_config", "{\"code\":0,\"data\":{\"splashTimeoutDurationInMillis\":2000}}".getBytes());
            core.AppContext.init(RuntimeEnvironment.getApplication());
            AdConfigManager configs = new AdConfigManager();
            // Starts from two recorded failures, so the assertion below shows that a success
            // clears the count.
            configs.failureCount.set(2);
            // A synchronous query on a separately built manager, so the shared instance's cache
            // plays no part.
            assertEquals(2000, configs.queryAdConfigurationSync(new TapAdConfig()).splashTimeoutDurationInMillis);
            assertEquals(0, configs.failureCount.get());
        }
    }

    @Test
    public void initSendsTheDeviceReportAndEachNetworkChangeAnother() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            Application app = RuntimeEnvironment.getApplication();
            AdManager.getInstance().init(app, true, BannerAdTest.PLACEMENTS, null);
            // Exactly one report follows init, before any network change.
            ApkDownloadTest.await(() -> FeedAdTest.count(server.requests, "/device/report") == 1);
            android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
            // Fires onLost on every callback registered with the connectivity service. One more
            // report is expected, making two.
            for (android.net.ConnectivityManager.NetworkCallback callback : Shadows.shadowOf(connectivity).getNetworkCallbacks()) {
                callback.onLost(null);
            }
            ApkDownloadTest.await(() -> FeedAdTest.count(server.requests, "/device/report") == 2);
            // Both reports carry with_logs false.
            assertEquals(2, FeedAdTest.count(server.requests, "\"with_logs\":false"));
        }
    }

    @Test
    public void initFetchesTheOaidFromTheVendorOnlyWhereTheDeviceSupportsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the device brand through reflection, so the vendor-specific OAID path is chosen.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.class, "BRAND", "vivo");
        android.database.MatrixCursor ids = new android.database.MatrixCursor(new String[] {"value"});
        ids.addRow(new Object[] {"oaid-1"});
        // Answers the vendor's identifier authority with a one-row cursor holding oaid-1.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("com.vivo.vms.IdProvider",
                new android.content.ContentProvider() {
                    public boolean onCreate() { return true; }
                    public android.database.Cursor query(android.net.Uri uri, String[] p, String s, String[] a, String o) { return ids; }
                    public String getType(android.net.Uri uri) { return null; }
                    public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
                    public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
                    public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
                });
        storage.KeyValueStore.initialize(app);
        storage.KeyValueStore store = storage.KeyValueStore.getStore("OaidModel");
        // the vendor's identifier service is not switched on: OaidException, nothing stored
        AdManager.getInstance().init(app, true, BannerAdTest.PLACEMENTS, null);
        // A fixed sleep instead of await, because the check is that nothing gets stored.
        Thread.sleep(500);
        assertEquals("", store.getString("sp_oaid", ""));

        // With the supported property on, the same provider is queried and its value stored under
        // sp_oaid.
        org.robolectric.shadows.ShadowSystemProperties.override("persist.sys.identifierid.supported", "1");
        AdManager.getInstance().init(app, true, BannerAdTest.PLACEMENTS, null);
        ApkDownloadTest.await(() -> "oaid-1".equals(store.getString("sp_oaid", "")));
        assertEquals("oaid-1", OaidFetcher.getInstance().getOaid());
    }

    @Test
    public void aTrackingUrlWithoutItemsOrParamsIsSentOnce() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            // Waits until the tracker thread's handler exists before sending through it.
            ApkDownloadTest.await(() -> exposure.TrackerManager.trackerThread.handler != null);
            exposure.TrackerManager.getInstance().trackEventWithItemsAndParams("http://localhost:18080/track/view?track_id=t",
                    null, new java.util.ArrayList<>(), null);
            ApkDownloadTest.await(() -> FeedAdTest.count(server.requests, "/track/view?") > 0);
            // Leaves time for any duplicate to arrive before asserting a single request.
            Thread.sleep(300);
            assertEquals(1, FeedAdTest.count(server.requests, "/track/view?"));
        }
    }

    @Test
    public void anHttpErrorFromTheAdServerComesBackAsAnApiExceptionWithItsStatus() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            // The path is not served, so the server replies with an error. fail throws an
            // AssertionError, which the catch below does not take.
            AdRequestClient.getInstance().getClient("TapAdSDK").getString("/no/such/path");
            fail("a 404 reply was taken as a success");
        } catch (ApiException e) {
            // statusCode carries the HTTP status of the failed reply.
            assertEquals(404, e.statusCode);
        }
    }

    @Test
    public void theGamesEventsAndImpressionsGoToTheAdServersReportPath() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            AdManager.getInstance().init(RuntimeEnvironment.getApplication(), true, BannerAdTest.PLACEMENTS, null);
            AdManager.getInstance().reportEvent("level_up");
            AdManager.getInstance().reportImpression("shop_banner");
            ApkDownloadTest.await(() -> FeedAdTest.count(server.requests, "/report/event") == 2);
            // from_method is empty because neither call names one. The event and the impression
            // each go out in their own request.
            assertEquals(1, FeedAdTest.count(server.requests, "/report/event {\"type\":\"event\",\"from_method\":\"\",\"message\":\"level_up\""));
            assertEquals(1, FeedAdTest.count(server.requests, "/report/event {\"type\":\"impression\",\"from_method\":\"\",\"message\":\"shop_banner\""));
        }
    }

    /** An ad of the space, as the ad server serves it. */
    static AdInfo servedAd(long spaceId) throws Exception {
        // Builds a request with one item for the space. The proto reply's first ad is returned,
        // and a reply with no ads throws from get(0).
        AdRequestMessage.AdRequestBuilder request = new AdRequestMessage.AdRequestBuilder();
        AdRequestMessage.AdRequestItem item = new AdRequestMessage.AdRequestItem();
        item.id = spaceId;
        request.items.add(item);
        return AdRequestClient.getInstance().getClient("TapAdSDK").postProto("/ad/request", null, null, request).ads.get(0);
    }

    @Test
    public void userActionsAreReportedWithTheMediaAndTheResultComesBack() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            AdManager.getInstance().init(RuntimeEnvironment.getApplication(), true, BannerAdTest.PLACEMENTS, null);
            TapAdConfig config = new TapAdConfig();
            config.mMediaId = 1;
            UserAction action = new UserAction();
            action.actionType = 3;
            action.amount = 6;
            // The null entry in the array is skipped, as the report below lists one action.
            // blockingFirst waits for the reply.
            assertNotNull(new UserActionReporter().reportUserActions(new UserAction[] {action, null}, config).blockingFirst());
            String report = server.requests.stream().filter(r -> r.startsWith("/user_activities/report ")).findFirst().get();
            assertTrue(report, report.contains("\"media_id\":1,"));
            // action_time and is_win are 0 because the action never sets them.
            assertTrue(report, report.contains("\"user_action\":[{\"action_type\":3,\"action_time\":0,\"amount\":6,\"is_win\":0}]"));
        }
    }

    @Test
    public void aPreloadOfTrackIdsIsAnswered() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            AdManager.getInstance().init(RuntimeEnvironment.getApplication(), true, BannerAdTest.PLACEMENTS, null);
            // A track id the server really served, followed by one it did not serve.
            String trackId = servedAd(7).trackId;
            assertNotNull(new AdPreloader().preloadAds(new TapAdConfig(), Arrays.asList(trackId, "t0")));
            // Both ids go out in a single preload request along with the device id.
            assertEquals(1, FeedAdTest.count(server.requests, "/ad-config/pre_load {\"device_id\":"));
            assertEquals(1, FeedAdTest.count(server.requests, "\"track_id\":[\"" + trackId + "\",\"t0\"]}"));
        }
    }

    @Test
    public void theMaterialOfAServedAdIsItsApkAndAnUnknownOneAnApiException() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            AdManager.getInstance().init(RuntimeEnvironment.getApplication(), true, BannerAdTest.PLACEMENTS, null);
            AdInfo ad = servedAd(7);
            // The served ad's downloadInfoUrl goes straight to the repository, and blockingFirst
            // waits for the parsed details.
            ApkInfoDetails apk = new AdMaterialRepository().fetchAdMaterial(ad.appInfo.downloadInfoUrl).blockingFirst();
            assertEquals(ad.appInfo.packageName, apk.identifier);
            assertEquals(ad.appInfo.apkMd5, apk.md5);
            assertEquals(ad.appInfo.apkSize, apk.size);
            assertEquals(ad.appInfo.apkUrls.get(0).url, apk.apkUrlInfoList.get(0).url);

            // An id the server does not know fails the stream with an ApiException of status 404.
            // The call itself does not throw.
            new AdMaterialRepository().fetchAdMaterial("t0").test()
                    .assertError(e -> e instanceof ApiException && ((ApiException) e).statusCode == 404);
        }
    }
}
