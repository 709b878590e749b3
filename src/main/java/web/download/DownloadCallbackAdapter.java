package web.download;

import androidx.annotation.NonNull;

import downloader.Downloader;

import listener.BaseDownloadListener;

import response.ResponseHeadersInfo;

public class DownloadCallbackAdapter extends BaseDownloadListener {

    public DownloadCallback callback;



    public DownloadCallbackAdapter(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onStarted(@NonNull Downloader task) {
        callback.onStart(task);
    }

    @Override
    public void onCanceled(@NonNull Downloader task) {
        callback.onPause(task);
    }

    @Override
    public void onCompleted(@NonNull Downloader task) {
        callback.onComplete(task);
    }

    @Override
    public void onProgress(@NonNull Downloader task, long progress, long contentLength) {
        if (contentLength != 0) {
            double percent = progress * 100 / contentLength;
            callback.onProgress(task, (int) percent);
        }

    }

    @Override
    public void onResponseHeaders(@NonNull Downloader task, @NonNull ResponseHeadersInfo responseHeadersInfo) {

    }

    @Override
    public void onConnected(@NonNull Downloader task, int statusCode, long progress, long contentLength) {
    }

    @Override
    public void onError(@NonNull Downloader task, @NonNull Exception e) {
        callback.onError(task, e);
    }

    @Override
    public void onWarning(@NonNull Downloader task) {

    }
}
