/*
 * Keeps the ad's cached APK while a download replaces it: init moves the file aside, a completed
 * download drops that copy, and release(true) puts it back when the download fails. ApkDownloadTask
 * calls these itself; as a download listener it needs no other events.
 */
package cache;

import android.content.Context;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener2;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

import ad.apkdownload.ApkDownloadTask;

public class CacheTask extends DownloadListener2 {
    private final File cacheFile;
    private final File backupFile;

    public CacheTask(Context context, AdInfo adInfo) {
        cacheFile = ApkDownloadTask.getCacheFile(context, adInfo);
        backupFile = new File(cacheFile.getPath() + ".bak");
    }

    public void init() {
        if (cacheFile.exists()) {
            backupFile.delete();
            cacheFile.renameTo(backupFile);
        }
    }

    public void onDownloadComplete(EndCause cause, DownloadTask task) {
        if (cause == EndCause.COMPLETED) {
            backupFile.delete();
        }
    }

    public void release(boolean restore) {
        if (restore && backupFile.exists() && !cacheFile.exists()) {
            backupFile.renameTo(cacheFile);
        } else {
            backupFile.delete();
        }
    }

    @Override
    public void taskStart(DownloadTask task) {
    }

    @Override
    public void taskEnd(DownloadTask task, EndCause cause, Exception realCause) {
    }
}
