/*
 * Wraps an activity, an APK file and its ad. install builds a view intent for the APK's
 * file-provider URI, with read permission granted, and starts it from that activity.
 */
package install;

import android.app.Activity;
import android.content.Intent;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

import utils.FileUriProvider;

/** Hands an APK to the system installer; the callback hears whether the installer could be started. */
public class InstallHelper {
    public interface Callback {
        void onResult(boolean success);
    }

    private final Activity activity;
    private final File apk;
    public final AdInfo adInfo;

    public InstallHelper(Activity activity, File apk, AdInfo adInfo) {
        this.activity = activity;
        this.apk = apk;
        this.adInfo = adInfo;
    }

    /**
     * A true result only means startActivity returned without throwing; it says nothing of whether
     * the user went on to install. Any exception, from building the URI or from starting the
     * activity, gives false.
     */
    public void install(Callback callback) {
        boolean started;
        try {
            // FLAG_GRANT_READ_URI_PERMISSION lets the installer app open the content URI; without
            // it the installer could not read the APK.
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(FileUriProvider.getUri(activity, apk), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
            started = true;
        } catch (Exception e) {
            started = false;
        }
        // A null callback is allowed: the installer is still started and the result is dropped.
        if (callback != null) {
            callback.onResult(started);
        }
    }
}
