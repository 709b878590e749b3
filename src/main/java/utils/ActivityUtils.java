/*
 * Finds the Activity behind a context and tests whether it can still be used.
 */
package utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ActivityUtils {
    /** The activity a context is or wraps, or null. */
    public static Activity getActivity(Context context) {
        // This unwraps ContextWrapper layers until an Activity appears. A context that is not a
        // wrapper ends the loop, and the method returns null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static boolean isActivityInvalid(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
