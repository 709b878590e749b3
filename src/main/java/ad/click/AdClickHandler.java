/*
 * Non-download ad clicks: opens the landing page or deeplink of the clicked area (the whole view's
 * interaction info for a whole-view click, the button's otherwise), and the compliance links.
 * A download-type interaction starts the APK download through the presenter instead.
 */
package ad.click;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import ad.apkdownload.DownloadPresenter;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;

public class AdClickHandler {
    public static void handleClick(Activity activity, boolean wholeViewClick, AdInfo adInfo, DownloadPresenter presenter) {
        if (activity == null || adInfo == null) {
            return;
        }
        InteractionInfo info = wholeViewClick ? adInfo.viewInteractionInfo : adInfo.btnInteractionInfo;
        if (info == null) {
            return;
        }
        if (info.interactionType == 1 && presenter != null) {
            presenter.startDownload(new DownloadPresenter.StartAction(adInfo));
            return;
        }
        openUrl(activity, info.interactionUri, adInfo);
    }

    /** Opens the URL in whatever app handles it; false when it is empty or nothing can. */
    public static boolean openUrl(Activity activity, String url, AdInfo adInfo) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (Exception e) {
            TapADLogger.e("open " + url + " failed: " + e);
            return false;
        }
    }
}
