package ad.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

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
            ApkDownloadTest.await(() -> AdConfigManager.getInstance().getCachedConfig() != null);
            assertEquals(3000, AdConfigManager.getInstance().getSplashTimeoutMillis());
            assertEquals("[\"localhost\"]", PreferenceStore.getInstance().get("net_host_whitelist", String.class, ""));
        }
    }

    @Test
    public void initSendsTheDeviceReportAndEachNetworkChangeAnother() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            Application app = RuntimeEnvironment.getApplication();
            AdManager.getInstance().init(app, true, BannerAdTest.PLACEMENTS, null);
            ApkDownloadTest.await(() -> FeedAdTest.count(server.requests, "/device/report") == 1);
            android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
            for (android.net.ConnectivityManager.NetworkCallback callback : Shadows.shadowOf(connectivity).getNetworkCallbacks()) {
                callback.onLost(null);
            }
            ApkDownloadTest.await(() -> FeedAdTest.count(server.requests, "/device/report") == 2);
            assertEquals(2, FeedAdTest.count(server.requests, "\"with_logs\":false"));
        }
    }

    @Test
    public void aTrackingUrlWithoutItemsOrParamsIsSentOnce() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            ApkDownloadTest.await(() -> exposure.TrackerManager.trackerThread.handler != null);
            exposure.TrackerManager.getInstance().trackEventWithItemsAndParams("http://localhost:18080/track/view?track_id=t",
                    null, new java.util.ArrayList<>(), null);
            ApkDownloadTest.await(() -> FeedAdTest.count(server.requests, "/track/view?") > 0);
            Thread.sleep(300);
            assertEquals(1, FeedAdTest.count(server.requests, "/track/view?"));
        }
    }

    @Test
    public void anHttpErrorFromTheAdServerComesBackAsAnApiExceptionWithItsStatus() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            AdRequestClient.getInstance().getClient("TapAdSDK").getString("/no/such/path");
            fail("a 404 reply was taken as a success");
        } catch (ApiException e) {
            assertEquals(404, e.statusCode);
        }
    }
}
