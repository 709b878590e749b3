package core;

import android.app.Application;
import android.content.Context;

/** The application context, set once by init for code that has no context of its own. */
public class AppContext {
    public static Context context;

    public static void init(Application application) {
        context = application.getApplicationContext();
    }
}
