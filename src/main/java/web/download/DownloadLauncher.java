/*
 * Builds an okdownload task that saves info.url as info.fileName in config.cacheDir and enqueues
 * it through one shared listener manager.
 */
package web.download;

import com.liulishuo.okdownload.UnifiedListenerManager;
import com.liulishuo.okdownload.DownloadListener;
import com.liulishuo.okdownload.DownloadTask;

public class DownloadLauncher {

    public static final String TAG = "WebFileDownload";

    public static final UnifiedListenerManager listenerManager = new UnifiedListenerManager();



    public static DownloadTask startDownload(DownloadInfo info, DownloadConfig config, DownloadListener listener) {
        // A file that is already complete is reported completed without refetching, progress is
        // reported at most every 500 ms, and callbacks run on the UI thread.
        DownloadTask task = new DownloadTask.Builder(info.url, config.cacheDir, info.fileName)
                .setPassIfAlreadyCompleted(true)
                .setMinIntervalMillisCallbackProcess(500)
                .setAutoCallbackToUIThread(true)
                .build();

        // drop listeners left over from an earlier run of the same task
        listenerManager.detachListener(task.getId());
        // If the task is already running it is not enqueued again; the listener is attached either
        // way.
        listenerManager.attachAndEnqueueIfNotRun(task, listener);

        return task;
    }
}
