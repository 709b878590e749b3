/*
 * Shows a reminder dialog offering to open an app promoted by an ad once that app is installed,
 * keeping at most one stored dialog. A lazily created singleton holds a weak map from Activity to
 * its dialog; showReminderDialog runs a chain of checks, clears the map, stores the new dialog and
 * reports show, confirm and cancel as action values 1, 2 and 3 to the ad's reminder-activation
 * tracking URLs. clearDialogs and both show methods are synchronized on the instance, and
 * reminderParams is one shared map whose single key is overwritten before each report.
 */
package ad.apkdownload;

import dialog.ReminderDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.AppInfo;

import java.util.HashMap;
import java.util.WeakHashMap;

import exposure.TrackerManager;

import utils.ActivityUtils;

import utils.FileRemover;

public class AppOpenDialogManager {
    /**
     * Weak keys let a destroyed Activity and its dialog be collected without an explicit clear.
     */
    private WeakHashMap<Context, Dialog> dialogs = new WeakHashMap<>();

    /**
     * The nested holder class creates the instance on the first getInstance call, and JVM class
     * initialization makes that thread-safe.
     */
    private static class Holder {
        private static AppOpenDialogManager instance = new AppOpenDialogManager();
    }

    private HashMap<String, String> reminderParams = new HashMap<>();

    private AppOpenDialogManager() {
    }

    public static AppOpenDialogManager getInstance() {
        return Holder.instance;
    }

    @Nullable
    private String buildAppKey(AppInfo info) {

        String pkg = info.packageName;
        if (pkg == null || pkg.length() == 0) {
            return null;
        }

        String md5 = info.apkMd5;
        if (md5 == null || md5.length() == 0) {
            return null;
        }

        String appName = info.appName;
        if (appName == null || appName.length() == 0) {
            return null;
        }

        return pkg + "_" + md5 + "_" + appName;
    }

    public synchronized void clearDialogs() {
        dialogs.clear();
    }

    public synchronized void showReminder(Activity activity, final AdInfo info) {
        showReminderDialog(activity, info, false);
    }

    public synchronized void showReminderDialog(Activity activity, final AdInfo info, boolean isOpaque) {
        if (ActivityUtils.isActivityInvalid(activity)) {
            return;
        }

        if (info == null || info.appInfo == null ||
                info.appInfo.packageName == null) {
            return;
        }

        // Shown only when the ad's open-dialog flag is exactly 1 and, next, its button interaction
        // type is 1.
        if (info.getShowApkOpenDialog() != 1) {
            return;
        }

        if (info.btnInteractionInfo.interactionType != 1) {
            return;
        }

        // Skipped while the app is not installed, since confirm launches it by package name.
        if (!FileRemover.isInstalled(activity, info.appInfo.packageName)) {
            return;
        }

        Dialog dialog = null;

        // A dialog already stored for this same activity blocks a second one; one stored for
        // another activity is dropped by the clear below.
        if (dialogs.containsKey(activity)) {
            dialog = dialogs.get(activity);
        }

        if (dialog != null) {
            return;
        }

        String icon = "";
        if (info.appInfo.appIconImage != null && info.appInfo.appIconImage.imageUrl != null) {
            icon = info.appInfo.appIconImage.imageUrl;
        }

        final Dialog reminderDialog = new ReminderDialog(activity, new ReminderDialog.ReminderConfig.ReminderConfigBuilder()
                .iconUrl(icon)
                .appName(info.appInfo.appName)
                .build(), new ReminderDialog.ReminderListener() {
            @Override
            public void onConfirm() {
                FileRemover.launchApp(activity, info.appInfo.packageName);

                reminderParams.put("__REMINDER_ACTIVATION_ACTION__", "2");
                TrackerManager.getInstance().trackEventsWithItemsAndParams(
                        info.reminderActivationMonitorUrls, null, null, reminderParams);
            }

            @Override
            public void onCancel() {
                // Cancel empties the map so a later call can show again; confirm leaves the entry,
                // which keeps blocking this activity until cleared or collected.
                clearDialogs();

                reminderParams.put("__REMINDER_ACTIVATION_ACTION__", "3");
                TrackerManager.getInstance().trackEventsWithItemsAndParams(
                        info.reminderActivationMonitorUrls, null, null, reminderParams);
            }
        });

        clearDialogs();

        dialogs.put(activity, reminderDialog);

        // With isOpaque true the window background is cleared and dimAmount set to 0, so the
        // activity behind is not darkened.
        if (isOpaque) {
            // 设置对话框窗口为透明
            Window window = reminderDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                WindowManager.LayoutParams params = window.getAttributes();
                // 将变暗程度设置为 0，背景不变暗
                params.dimAmount = 0.0f;
                window.setAttributes(params);
            }
        }

        // Action 1 is reported just before the dialog is shown.
        reminderParams.put("__REMINDER_ACTIVATION_ACTION__", "1");
        TrackerManager.getInstance().trackEventsWithItemsAndParams(
                info.reminderActivationMonitorUrls, null, null, reminderParams);


        reminderDialog.show();
    }
}
