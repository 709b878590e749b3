/*
 * Publishes a cloud config file named after the app's package on the local AdServer and points the
 * cloud.config.url property at that server. It then downloads the file for channel "mine". The
 * file has no "mine" section, and the expected values are those of its "default" section rather
 * than "other".
 */
package com.ss.fire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adserver.AdServer;
import app.autoplay.AutoPlayConfig;
import app.ui.AdManager;

@RunWith(RobolectricTestRunner.class)
public class CloudConfigTest {
    @Test
    public void theChannelsCloudConfigSetsAdIntervalsAndTheSplashSwitch() throws Exception {
        String file = "/e_" + RuntimeEnvironment.getApplication().getPackageName() + ".json";
        String body = "{\"other\":{\"interaction\":5},\"default\":{\"interaction\":90,\"reward\":120,\"splash\":false}}";
        try (AdServer server = new AdServer(18080)) {
            server.publish(file, body.getBytes());
            System.setProperty("cloud.config.url", "http://localhost:18080/");
            // Dropping the leading slash gives the bare file name, which is appended to the
            // property's URL, itself ending in "/".
            SmoSdkApplication.downloadCloudConfig(RuntimeEnvironment.getApplication(), "mine", file.substring(1));
            // The download finishes on its own schedule, so the test polls for up to 5 s until the
            // interval shows 90.
            for (int i = 0; i < 100 && AdManager.interactionInterval != 90; i++) {
                Thread.sleep(50);
            }
            assertEquals(90, AdManager.interactionInterval);
            assertEquals(120, AdManager.rewardInterval);
            assertFalse(AutoPlayConfig.isSplashEnabled());
        } finally {
            // The property is cleared in finally so later tests never see it, even when an
            // assertion fails.
            System.clearProperty("cloud.config.url");
        }
    }
}
