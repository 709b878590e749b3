package ad.apkdownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.tapsdk.tapad.model.entities.AdInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;
import core.AppContext;
import utils.FileUriProvider;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloadTest {
    static DownloadPresenter.DownloadListener record(final List<String> events) {
        return new DownloadPresenter.DownloadListener() {
            public void onStarted() { events.add("started"); }
            public void onProgress(int progress) { }
            public void onComplete() { events.add("complete"); }
            public void onError() { events.add("error"); }
            public void onInstalled() { events.add("installed"); }
            public void onInstallFailed() { events.add("installFailed"); }
        };
    }

    @Test
    public void theAdsApkIsDownloadedIntoTheCacheFile() throws Exception {
        String apk = "not really an apk, but bytes to fetch";
        try (AdServer server = new AdServer(18080)) {
            server.publish("/app.apk", apk.getBytes());
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AppContext.init(activity.getApplication());
            try {
                // what the okdownload provider in the manifest does when the app starts
                com.liulishuo.okdownload.OkDownload.setSingletonInstance(new com.liulishuo.okdownload.OkDownload.Builder(activity).build());
            } catch (IllegalArgumentException alreadySet) {
            }
            org.robolectric.shadows.ShadowStatFs.registerStats(ApkDownloadTask.getCacheDirPath(activity), 1000, 1000, 1000);
            File tmp = File.createTempFile("apk", ".apk");
            Files.write(tmp.toPath(), apk.getBytes());
            AdInfo info = JSON.parseObject("{\"trackId\":\"t9\",\"renderStyles\":{},\"trackBackData\":{},"
                    + "\"appInfo\":{\"appName\":\"Game\",\"packageName\":\"com.example.game\",\"apkSize\":" + apk.length()
                    + ",\"apkMd5\":\"" + FileUriProvider.getFileMd5(tmp) + "\","
                    + "\"apkUrls\":[{\"url\":\"http://localhost:18080/app.apk\",\"expire\":3600}]}}", AdInfo.class);
            List<String> events = new ArrayList<>();
            DownloadPresenter presenter = new DownloadPresenter(activity, record(events));
            presenter.startDownload(new DownloadPresenter.StartAction(info));
            for (int i = 0; i < 200 && events.size() < 2; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("[started, complete]", events.toString());
            assertArrayEquals(apk.getBytes(), Files.readAllBytes(ApkDownloadTask.getCacheFile(activity, info).toPath()));
        }
    }
}
