/*
 * Reads device and app facts used in ad requests: build fields, the default locale, installed
 * packages, connectivity, memory from /proc/meminfo, the last known location, the Android ID, the
 * version name, the IMEI, screen size and size class. Each method is static and keeps no state.
 * getPhysicalMemory reuses the parse in getMemoryInfo, and requestLocation answers through a
 * Callback instead of a return value. Several lookups that can fail turn the failure into an empty
 * string, zeros or onFail instead of throwing.
 */
package utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.internal.Callback;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.List;
import java.util.Locale;

public class PackageUtils {
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getDeviceName() {
        return Build.DEVICE;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static List<PackageInfo> getInstalledPackages(Context context) {
        return context.getPackageManager().getInstalledPackages(0);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** {available, total} memory in bytes from /proc/meminfo; zeros when unreadable. */
    public static long[] getMemoryInfo() {
        long[] result = new long[2];
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/meminfo"))) {
            for (String line; (line = r.readLine()) != null; ) {
                // Each line looks like "MemTotal:  3900000 kB", and the number is in kB, hence the
                // factor 1024: 3900000 kB gives 3993600000 bytes. A key that never appears leaves
                // its slot at 0. A line with no value throws, and the catch keeps whatever was
                // read before it.
                String[] parts = line.split("\\s+");
                if (parts[0].equals("MemAvailable:")) result[0] = Long.parseLong(parts[1]) * 1024;
                if (parts[0].equals("MemTotal:")) result[1] = Long.parseLong(parts[1]) * 1024;
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /** The newest last-known location of any provider; fails without a fix or permission. */
    public static void requestLocation(Context context, Callback<Location> callback) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            // getProviders(true) lists only enabled providers. The loop keeps the fix with the
            // largest getTime, so between fixes at 1000 and 5000 ms the second one wins.
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            if (best != null) callback.onSuccess(best);
            else callback.onFail(new IllegalStateException("no location"));
        } catch (Exception e) {
            // A SecurityException from a missing location permission, or a null LocationManager,
            // ends up here as onFail.
            callback.onFail(e);
        }
    }

    public static String getAndroidId(Context context, TapAdConfig config) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null from the settings provider becomes "", so callers need no null check.
        return id == null ? "" : id;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** The IMEI needs a privileged permission that apps lack, so it is usually "". */
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A null TelephonyManager, a null IMEI or a thrown SecurityException all give "".
            String imei = tm == null ? null : tm.getImei();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    /** {width, height} in pixels. */
    public static int[] getScreenSize(Context context) {
        android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    public static boolean isTablet(Context context) {
        // The masked size class is compared with LARGE. Large and extra-large layouts count as
        // tablets; small, normal and undefined ones do not.
        return (context.getResources().getConfiguration().screenLayout
                & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static long getPhysicalMemory() {
        // Slot 1 of getMemoryInfo holds the total, which is 0 when /proc/meminfo cannot be read.
        return getMemoryInfo()[1];
    }
}
