/*
 * Package checks for downloaded apps: whether a package is installed, launching it, and whether an
 * APK's package is installed.
 */
package utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileRemover {
    public static boolean isInstalled(Context context, String packageName) {
        if (context == null || packageName == null || packageName.isEmpty()) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Starts the package's launcher activity; false when it has none or the start fails. */
    public static boolean launchApp(Activity activity, String packageName) {
        try {
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                return false;
            }
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Whether the package inside the APK at this URI is installed. */
    public static boolean checkInstalled(Context context, Uri apkUri) {
        File copy = null;
        try {
            File apk;
            if ("file".equals(apkUri.getScheme())) {
                apk = new File(apkUri.getPath());
            } else {
                copy = apk = File.createTempFile("check", ".apk", context.getCacheDir());
                try (InputStream in = context.getContentResolver().openInputStream(apkUri);
                     OutputStream out = new FileOutputStream(copy)) {
                    in.transferTo(out);
                }
            }
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
            return info != null && isInstalled(context, info.packageName);
        } catch (Exception e) {
            return false;
        } finally {
            if (copy != null) {
                copy.delete();
            }
        }
    }
}
