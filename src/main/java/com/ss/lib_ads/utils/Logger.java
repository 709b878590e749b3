/*
 * Every method goes through android.util.Log: log and debug use the fixed tag lib_ads, the others
 * take the caller's tag, and i and info both log at info level.
 */
package com.ss.lib_ads.utils;

import android.util.Log;

/** The ad library's log: info and errors always, debug lines only once setDebug(true). */
public class Logger {
    private static final String TAG = "lib_ads";
    /**
     * Static, so it is shared by every caller, and the last setDebug call wins.
     */
    private static boolean debug;

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void debug(String msg) {
        d(TAG, msg);
    }
}
