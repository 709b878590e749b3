// Stand-in for the analytics SDK of this name, which no registry serves: only the members the project calls.
// It tracks which page is resumed; nothing is sent anywhere.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static Context resumed;

    public static void onResume(Context context) {
        resumed = context;
    }

    public static void onPause(Context context) {
        if (resumed == context) resumed = null;
    }
}
