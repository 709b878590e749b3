/*
 * Static helpers that convert between dp and px, read the app's version name and code, report
 * screen and display size, and build a language-country tag from the current configuration.
 */
package app.autoplay;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.ss.fire.utils.Utils;

import java.util.Locale;

public class DeviceInfo {

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dp2px(Context context, float dpValue) {
        float scale = 0;
        try {
            scale = context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            // If the resources cannot be read, the value is returned unconverted.
            return (int) dpValue;
        }
        // Adding 0.5 before the int cast rounds to nearest for positive values: 10 dp at density
        // 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int px2dp(Context context, float pxValue) {
        float scale = 0;
        try {
            scale = context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            return (int) pxValue;
        }
        // The same rounding in reverse: 28 px at density 2.75 gives 10.18 + 0.5, truncated to 10
        // dp.
        return (int) (pxValue / scale + 0.5f);
    }

    public static String getAppVersionName(Context context) {
        String appVersionName = "";
        try {
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            appVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Utils.e("[getAppVersionName]-error：" + e.getMessage());
        }
        // Stays empty when the package lookup fails.
        return appVersionName;
    }

    public static long getAppVersionCode(Context context) {
        long appVersionCode = 0;
        try {
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older releases have only the int versionCode,
            // which is widened here. The result is 0 if the lookup fails.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                appVersionCode = packageInfo.getLongVersionCode();
            } else {
                appVersionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Utils.e("[getAppVersionCode]-error：" + e.getMessage());
        }
        return appVersionCode;
    }

    /**
     * Reads the resources' display metrics, which follow the current configuration.
     */
    public static int getScreenWidth(Context appContext) {
        return appContext.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context appContext) {
        return appContext.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Display.getMetrics gives the size available to the app, not the full panel that
     * getRealMetrics in AdManager reports. Without a WindowManager the fields stay at 0.
     */
    public static int getDisplayWidth(Context appContext) {
        WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetric = new DisplayMetrics();
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(outMetric);
        }
        return outMetric.widthPixels;
    }

    public static int getDisplayHeight(Context appContext) {
        WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetric = new DisplayMetrics();
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(outMetric);
        }
        return outMetric.heightPixels;
    }

    public static String getLocaleTag(Context appContext) {
        Locale appLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            appLocale = appContext.getResources().getConfiguration().getLocales().get(0);
        } else {
            appLocale = appContext.getResources().getConfiguration().locale;
        }
        // Gives, for example, "zh-CN"; a locale without a country yields a trailing dash, such as
        // "en-".
        return appLocale.getLanguage() + "-" + appLocale.getCountry();
    }
}
