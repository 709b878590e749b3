/*
 * Receives the download events that DownloadCallbackAdapter forwards, with progress as a
 * whole-number percentage.
 */
package web.download;

import com.liulishuo.okdownload.DownloadTask;

public interface DownloadCallback {

    void onStart(DownloadTask task);


    void onComplete(DownloadTask task);

    void onError(DownloadTask task, Exception e);

    void onPause(DownloadTask task);

    void onProgress(DownloadTask task , int progress);


}
