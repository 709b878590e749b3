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

    public static boolean isInitialized() {
        return AppContext.context != null;
    }

    public static KeyValueStore getStore(String name) {
        return new KeyValueStore(AppContext.context, name);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
