package web.download;

import com.liulishuo.okdownload.UnifiedListenerManager;
import com.liulishuo.okdownload.DownloadListener;
import com.liulishuo.okdownload.DownloadTask;

public class DownloadLauncher {

    public static final String TAG = "WebFileDownload";

    public static final UnifiedListenerManager downloader = new UnifiedListenerManager();



    public static DownloadTask startDownload(DownloadInfo info, DownloadConfig config, DownloadListener downloadCallback) {
        DownloadTask task = new DownloadTask.Builder(info.url, config.cacheDir, info.fileName)
                .setPassIfAlreadyCompleted(true)
                .setMinIntervalMillisCallbackProcess(500)
                .setAutoCallbackToUIThread(true)
                .build();

        // drop listeners left over from an earlier run of the same task
        downloader.detachListener(task.getId());
        downloader.attachAndEnqueueIfNotRun(task, downloadCallback);

        return task;
    }
}
