/*
 * Gives the current process name via Application.getProcessName; the argument is unused.
 */
package autoplay;

import android.app.Application;

public class ProcessHelper {
    public static String getProcessName(Application application) {
        return Application.getProcessName();
    }
}
