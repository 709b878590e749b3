package utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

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
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** {available, total} memory in bytes from /proc/meminfo; zeros when unreadable. */
    public static long[] getMemoryInfo() {
        long[] result = new long[2];
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/meminfo"))) {
            for (String line; (line = r.readLine()) != null; ) {
                String[] parts = line.split("\\s+");
                if (parts[0].equals("MemAvailable:")) result[0] = Long.parseLong(parts[1]) * 1024;
                if (parts[0].equals("MemTotal:")) result[1] = Long.parseLong(parts[1]) * 1024;
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    public static long getPhysicalMemory() {
        return getMemoryInfo()[1];
    }
}
