package web.download;

import downloader.Downloader;

public interface DownloadCallback {

    void onStart(Downloader task);


    void onComplete(Downloader task);

    void onError(Downloader task, Exception e);

    void onPause(Downloader task);

    void onProgress(Downloader task , int progress);


}
