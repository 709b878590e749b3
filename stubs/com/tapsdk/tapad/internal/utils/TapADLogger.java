// Stand-in for the outside code of this name, which no registry serves: only the members the project calls.
package com.tapsdk.tapad.internal.utils;

import android.util.Log;

public class TapADLogger {
    private static final String TAG = "TapAD";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
