package utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

public class ViewUtils {
    public static int getScreenArea(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels * dm.heightPixels;
    }

    /** Sets the rect to the screen's bounds; false when the size is unknown. */
    public static boolean getScreenRect(Context context, Rect rect) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        rect.set(0, 0, dm.widthPixels, dm.heightPixels);
        return dm.widthPixels > 0 && dm.heightPixels > 0;
    }
}
