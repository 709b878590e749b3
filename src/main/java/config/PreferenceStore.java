package config;

import android.content.Context;
import android.content.SharedPreferences;

import core.AppContext;

/** The fetched feature flags, kept in shared preferences as ints or strings. */
public class PreferenceStore {
    private static final PreferenceStore INSTANCE = new PreferenceStore();

    public static PreferenceStore getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return AppContext.context.getSharedPreferences("tapad_feature_flags", Context.MODE_PRIVATE);
    }

    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /** The stored value when it has the given type, else the default. */
    public <T> T get(String key, Class<T> type, T defaultValue) {
        Object value = prefs().getAll().get(key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }
}
