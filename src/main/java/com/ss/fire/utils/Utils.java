/*
 * Static helpers for logging under one tag, reading the channel and analytics key from the
 * manifest's meta-data, posting to the main thread and tracking the current activity's name.
 * getChannelId(Context) stores the application context that readMetaData depends on. Until it has
 * run once, getChannelId() returns "default" and getUMengKey() returns null.
 */
package com.ss.fire.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.fire.unitybridge.MainActivity;

/** The app's shared helpers: logging, the channel and analytics key from the manifest, the UI thread. */
public class Utils {
    private static final String TAG = "Utils";
    private static final String DEFAULT_CHANNEL = "default";
    private static Context appContext;
    private static String currentActivity;

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static long getCurTime() {
        return System.currentTimeMillis();
    }

    /** The channel from the manifest's UMENG_CHANNEL meta-data; never null. */
    public static String getChannelId(Context context) {
        // Overwritten on each call. The application context is kept rather than the given one, so
        // no activity is held by this static field.
        appContext = context.getApplicationContext();
        String channel = readMetaData("UMENG_CHANNEL");
        return channel == null ? DEFAULT_CHANNEL : channel;
    }

    public static String getChannelId() {
        // Before any getChannelId(Context) call, this returns "default" without reading the
        // manifest.
        return appContext == null ? DEFAULT_CHANNEL : getChannelId(appContext);
    }

    public static String getUMengKey() {
        return readMetaData("UMENG_APPKEY");
    }

    private static String readMetaData(String name) {
        if (appContext == null) {
            return null;
        }
        try {
            ApplicationInfo info = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            Object value = meta == null ? null : meta.get(name);
            // A non-string meta-data value is turned into text, for example an integer 100 becomes
            // "100".
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int CheckSelfPermission(Context context, String permission) {
        // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static void setCurrentActivity(String name) {
        currentActivity = name;
    }

    public static Activity getUnityActivity() {
        return MainActivity.currentActivity;
    }

    public static void runOnUiThread(Runnable runnable) {
        // A new main-looper Handler is made on each call. The runnable always runs later, even
        // when this is called on the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void onMainActivityResume() {
        i("main activity resumed, current=" + currentActivity);
    }

    public static void onMainActivityPause() {
        i("main activity paused, current=" + currentActivity);
    }
}
