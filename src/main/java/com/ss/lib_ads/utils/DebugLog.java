/*
 * Passes messages to Logger.d under the tag DebugLog, so they appear only in debug mode.
 */
package com.ss.lib_ads.utils;

public class DebugLog {
    public static void log(String msg) {
        Logger.d("DebugLog", msg);
    }
}
