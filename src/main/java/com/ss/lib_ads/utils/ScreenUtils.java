/*
 * Converts between dp and pixels with the display density, adding 0.5 before truncating so the
 * result rounds: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
 */
package com.ss.lib_ads.utils;

import android.content.Context;

public class ScreenUtils {
    public static int dip2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dip(Context context, int px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
