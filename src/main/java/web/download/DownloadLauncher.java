package web.download;

import downloader.DownloadExcutor;
import downloader.DownloadListener;
import downloader.Downloader;

public class DownloadLauncher {

    public static final String TAG = "WebFileDownload";

    public static final DownloadExcutor downloader = new DownloadExcutor();



    public static Downloader startDownload(DownloadInfo info, DownloadConfig config, DownloadListener downloadCallback) {
        Downloader task = new Downloader.Builder(info.url, config.cacheDir, info.fileName)
                .setSkipIfCompleted(true)
                .setProgressIntervalMillis(500)
                .setCallbackOnMainThread(true)
                .setResumable(true)
                .build();

        // drop listeners left over from an earlier run of the same task
        downloader.detachListener(task.getId());
        downloader.attachAndEnqueue(task, downloadCallback);

        return task;
    }
}
