/*
 * Wraps one named shared-preferences file. getStore opens it with the context given to initialize,
 * or with AppContext's when initialize has not run.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import core.AppContext;

/** A named shared-preferences file. */
public class KeyValueStore {
    private final SharedPreferences prefs;

    KeyValueStore(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * This holds the application context taken in initialize, so a store never keeps an activity
     * alive.
     */
    private static Context context;

    public static void initialize(Context c) {
        context = c.getApplicationContext();
    }

    public static boolean isInitialized() {
        return context != null;
    }

    public static KeyValueStore getStore(String name) {
        return new KeyValueStore(context != null ? context : AppContext.context, name);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * apply writes to disk in the background, while the new value can be read from these
     * preferences straight away.
     */
    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
