package app.autoplay;

import android.content.Context;
import android.view.View;

/** dp conversion with the density stored by init, for code that has no context at hand. */
public class DimensionUtils {
    private static float density = 1f;

    public static void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPx(int dp) {
        return (int) (dp * density + 0.5f);
    }

    /** Views are laid out in dp already, so there is nothing to rescale. */
    public static void adaptView(View view) {
    }
}
