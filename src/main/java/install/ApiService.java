/*
 * Creates an InstallController for an activity, APK and ad; installing starts as soon as its
 * callback is set.
 */
package install;

import android.app.Activity;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

public class ApiService {
    public static InstallController createInstallController(Activity activity, File apk, AdInfo adInfo) {
        return new InstallController(activity, apk, adInfo);
    }
}
