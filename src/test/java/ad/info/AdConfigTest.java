package ad.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ad.apkdownload.ApkDownloadTest;
import ads.manager.AdManager;
import ads.manager.BannerAdTest;
import adserver.AdServer;
import config.PreferenceStore;
import core.AdRequestClient;
import net.error.ApiException;

@RunWith(RobolectricTestRunner.class)
public class AdConfigTest {
    @Test
    public void initFetchesTheSdkConfigurationAndAppliesItsFeatureFlags() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            Application app = RuntimeEnvironment.getApplication();
            AdManager.getInstance().init(app, true, BannerAdTest.PLACEMENTS, null);
            ApkDownloadTest.await(() -> AdConfigManager.getInstance().getCachedConfig() != null);
            assertEquals(3000, AdConfigManager.getInstance().getSplashTimeoutMillis());
            assertEquals("[\"localhost\"]", PreferenceStore.getInstance().get("net_host_whitelist", String.class, ""));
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
