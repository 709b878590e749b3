package utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import io.reactivex.Observable;

public class FileUriProvider {
    /** The content URI of a file under the app's file provider. */
    public static Uri getUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".com.tds.ad.fileprovider", file);
    }

    /** Lower-case hex MD5 of the file, or "" when it cannot be read. */
    public static String getFileMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Emits the package name inside the APK, or "" when it is not one (callers give no error handler). */
    public static Observable<String> readPackageName(Context context, File apk) {
        return Observable.fromCallable(() -> {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
            return info == null ? "" : info.packageName;
        });
    }
}
