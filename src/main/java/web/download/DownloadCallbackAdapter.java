/*
 * Adapts okdownload's DownloadListener3 to DownloadCallback: start, completion and error pass
 * straight through, a cancel is reported as onPause, and byte counts become a percentage. Retry,
 * connect and warn events are ignored.
 */
package web.download;

import androidx.annotation.NonNull;

import com.liulishuo.okdownload.DownloadTask;

import com.liulishuo.okdownload.core.listener.DownloadListener3;

import com.liulishuo.okdownload.core.cause.ResumeFailedCause;

public class DownloadCallbackAdapter extends DownloadListener3 {

    public DownloadCallback callback;



    public DownloadCallbackAdapter(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void started(@NonNull DownloadTask task) {
        callback.onStart(task);
    }

    @Override
    public void canceled(@NonNull DownloadTask task) {
        callback.onPause(task);
    }

    @Override
    public void completed(@NonNull DownloadTask task) {
        callback.onComplete(task);
    }

    @Override
    public void progress(@NonNull DownloadTask task, long progress, long contentLength) {
        // A zero content length would divide by zero, so no progress is reported then.
        if (contentLength != 0) {
            // The long division runs before the conversion to double, so the result is truncated:
            // 1 of 3 bytes gives 33, and 512 of 2048 gives 25.
            double percent = progress * 100 / contentLength;
            callback.onProgress(task, (int) percent);
        }

    }

    @Override
    public void retry(@NonNull DownloadTask task, @NonNull ResumeFailedCause cause) {

    }

    @Override
    public void connected(@NonNull DownloadTask task, int statusCode, long progress, long contentLength) {
    }

    @Override
    public void error(@NonNull DownloadTask task, @NonNull Exception e) {
        callback.onError(task, e);
    }

    @Override
    public void warn(@NonNull DownloadTask task) {

    }
}
