package install;

import android.app.Activity;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

/** An InstallHelper that installs as soon as its callback is set. */
public class InstallController extends InstallHelper {
    public interface InstallCallback extends Callback {
    }

    public InstallController(Activity activity, File apk, AdInfo adInfo) {
        super(activity, apk, adInfo);
    }

    public void setCallback(InstallCallback callback) {
        install(callback);
    }
}
