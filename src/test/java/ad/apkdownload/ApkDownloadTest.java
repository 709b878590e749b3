/*
 * Robolectric tests of the APK download paths against a local AdServer on port 18080. They cover a
 * failed presenter download and its error report, the cache lookup and cleanup of an ad's APK
 * together with its uninstalled record, the web download dialog handing the file to the installer
 * through the FileProvider, and the reminder that opens an installed app. prepareDownloads resets
 * the static download state and wires up the app context and okdownload before any download. await
 * polls a condition while running the main looper. AdConfigTest and BannerAdTest use both helpers
 * too.
 */
package ad.apkdownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.tapsdk.tapad.model.entities.AdInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import adserver.AdServer;
import core.AppContext;
import web.download.BottomDownloadDialog;
import web.download.DownloadConfig;
import web.download.DownloadInfo;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloadTest {
    /** What the okdownload provider in the manifest does when the app starts, and room on the disk. */
    public static Activity prepareDownloads() {
        // each test has its own app folders, which the app keeps for the life of its process
        ApkDownloadTask.cacheDirPath = null;
        // Null makes getInstance build the config again for this test's context.
        DownloadConfig.instance = null;
        try {
            // FileProvider keeps its path mappings in a static cache keyed by authority. Clearing
            // it makes the next content URI come from this test's folders and not from an earlier
            // test's.
            java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((java.util.Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // Failing to reach the field fails the test at once, so it never runs with stale
            // paths.
            throw new AssertionError(e);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.init(activity.getApplication());
        try {
            // okdownload takes one singleton per process. If an earlier test already set it, the
            // IllegalArgumentException is ignored and that instance stays.
            com.liulishuo.okdownload.OkDownload.setSingletonInstance(new com.liulishuo.okdownload.OkDownload.Builder(activity).build());
        } catch (IllegalArgumentException alreadySet) {
        }
        // Registers 1000 total, free and available blocks for the cache folder, so downloads there
        // see room on the disk.
        org.robolectric.shadows.ShadowStatFs.registerStats(ApkDownloadTask.getCacheDirPath(activity), 1000, 1000, 1000);
        return activity;
    }

    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Runs up to 200 rounds of 50 ms, about 10 seconds. Each round runs due main-looper tasks,
        // so callbacks posted from background threads reach the listeners. On timeout it returns
        // quietly, and the assertions that follow report the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void aMissingApkEndsInTheErrorPathAndIsReportedWithItsCode() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            Activity activity = prepareDownloads();
            // The APK URL points at a path the server does not publish, so the download cannot
            // succeed.
            AdInfo info = JSON.parseObject("{\"trackId\":\"t9\",\"spaceId\":7,\"renderStyles\":{},\"trackBackData\":{\"requestId\":\"r9\"},"
                    + "\"appInfo\":{\"appName\":\"Game\",\"packageName\":\"com.example.game\",\"apkSize\":10,\"apkMd5\":\"0\","
                    + "\"apkUrls\":[{\"url\":\"http://localhost:18080/apk/missing.apk\",\"expire\":3600}]}}", AdInfo.class);
            final List<String> events = new ArrayList<>();
            DownloadPresenter presenter = new DownloadPresenter(activity, new DownloadPresenter.DownloadListener() {
                public void onStarted() { events.add("started"); }
                public void onProgress(int progress) { }
                public void onComplete() { events.add("complete"); }
                public void onError() { events.add("error"); }
                public void onInstalled() { }
                public void onInstallFailed() { }
            });
            presenter.startDownload(new DownloadPresenter.StartAction(info));
            // Waits for both listener events and for the event report before asserting on either.
            await(() -> events.size() >= 2 && String.join("\n", server.requests).contains("/report/event"));
            // The events must be exactly started, then error. No complete event may appear on this
            // path.
            assertEquals("[started, error]", events.toString());
            assertEquals(DownloadPresenter.State.ERROR, presenter.getState());
            // (?s) lets .* cross the newlines that join the request log, so the match finds the
            // report request whose body carries code 7.
            assertTrue(String.join("\n", server.requests).matches("(?s).*/report/event .*\"code\":7.*"));
        }
    }

    @Test
    public void anAdsCachedApkIsFoundAndCleanedAsAnApkAndItsUninstalledRecordLastsWhileTheFileDoes() throws Exception {
        Activity activity = prepareDownloads();
        AdInfo info = JSON.parseObject("{\"trackId\":\"t8\",\"renderStyles\":{},\"appInfo\":{\"appName\":\"Game\","
                + "\"packageName\":\"com.example.game\",\"apkMd5\":\"0a\"}}", AdInfo.class);
        // getCacheFile gives the path the task uses for this ad's APK. Writing bytes there creates
        // a cached APK without any download.
        File apk = ApkDownloadTask.getCacheFile(activity, info);
        Files.write(apk.toPath(), "an apk".getBytes());
        ApkDownloadTask task = new ApkDownloadTask(activity, info, false);
        assertEquals(apk, task.findLatestCachedApk(activity, "com.example.game"));

        // Records the ad as downloaded but not installed, pointing at the cached file.
        ad.info.UninstalledAdStore.save(new com.tapsdk.tapad.model.entities.UninstalledAdInfo(info, apk.getAbsolutePath()));
        assertEquals("t8", ad.info.UninstalledAdStore.load().adInfo.trackId);
        assertTrue(apk.exists());
        // Cleaning the cache deletes the APK and, with it, the uninstalled record that named it.
        task.deleteOldApkFiles(activity);
        assertFalse(apk.exists());
        assertNull(ad.info.UninstalledAdStore.load());
    }

    @Test
    public void theWebDownloadDialogFetchesTheFileAndHandsTheApkToTheInstallerThroughTheFileProvider() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            byte[] apk = "bytes of a game".getBytes();
            // The server answers this path with these bytes. Their length is the size passed to
            // DownloadInfo.
            server.publish("/files/game.apk", apk);
            Activity activity = prepareDownloads();
            DownloadInfo info = new DownloadInfo("http://localhost:18080/files/game.apk", "ua",
                    "attachment; filename=\"game.apk\"", "application/vnd.android.package-archive", apk.length);
            BottomDownloadDialog dialog = new BottomDownloadDialog(activity, info,
                    Collections.singletonList("http://localhost:18080/track/web_download"));
            dialog.show();
            // The installer intent shows that the download finished and the file was handed on.
            await(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
            Intent install = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The URI uses the app's FileProvider authority and the external_cache path name,
            // which is why prepareDownloads clears the provider's path cache first.
            assertEquals("content://com.ess.game.com.tds.ad.fileprovider/external_cache/game.apk", install.getDataString());
            assertArrayEquals(apk, Files.readAllBytes(new File(DownloadConfig.getInstance(activity).cacheDir, "game.apk").toPath()));
            // The tracking request may arrive after the intent, so it gets its own wait.
            await(() -> String.join("\n", server.requests).contains("/track/web_download"));
            assertTrue(String.join("\n", server.requests).contains("/track/web_download"));
        }
    }

    @Test
    public void anInstalledAdsAppIsOfferedInAReminderThatOpensItAndReportsTheChoice() throws Exception {
        try (AdServer server = new AdServer(18080)) {
            // No prepareDownloads here, since this path downloads nothing.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            android.content.ComponentName game = new android.content.ComponentName("com.example.game", "com.example.game.Main");
            org.robolectric.shadows.ShadowPackageManager packages = Shadows.shadowOf(activity.getPackageManager());
            // Registers a launcher activity for the package, so the package manager finds the app
            // installed and launchable.
            packages.addActivityIfNotPresent(game);
            android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(game, launcher);
            AdInfo info = JSON.parseObject("{\"showApkOpenDialog\":1,\"btnInteractionInfo\":{\"interactionType\":1},"
                    + "\"appInfo\":{\"appName\":\"Game\",\"packageName\":\"com.example.game\"},"
                    + "\"reminderActivationMonitorUrls\":[\"http://localhost:18080/track/reminder\"]}", AdInfo.class);
            // The ad asks for the open dialog (showApkOpenDialog 1) for a package that is present.
            AppOpenDialogManager.getInstance().showReminder(activity, info);
            ArrayList<android.view.View> found = new ArrayList<>();
            org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()
                    .findViewsWithText(found, "打开", android.view.View.FIND_VIEWS_WITH_TEXT);
            // Clicks the first view that carries the dialog's open label.
            found.get(0).performClick();
            assertEquals(game, Shadows.shadowOf(activity).getNextStartedActivity().getComponent());
            // Waits for the request with value 2, then checks that a request with value 1 was sent
            // too.
            await(() -> String.join("\n", server.requests).contains("/track/reminder?__REMINDER_ACTIVATION_ACTION__=2"));
            assertTrue(String.join("\n", server.requests).contains("/track/reminder?__REMINDER_ACTIVATION_ACTION__=1"));
            assertTrue(String.join("\n", server.requests).contains("/track/reminder?__REMINDER_ACTIVATION_ACTION__=2"));
        }
    }
}
