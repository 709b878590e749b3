/*
 * One shared instance reads and writes booleans and longs in the private "game_settings"
 * preferences of SmoSdkApplication's instance.
 */
package autoplay;

import android.content.Context;
import android.content.SharedPreferences;

import com.ss.fire.SmoSdkApplication;

/** The app's own settings, in shared preferences. */
public class PreferenceHelper {
    private static final PreferenceHelper INSTANCE = new PreferenceHelper();

    public static PreferenceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Fetched on each call, so SmoSdkApplication's instance must exist before any read or write.
     */
    private SharedPreferences prefs() {
        return SmoSdkApplication.getInstance().getSharedPreferences("game_settings", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply writes to disk in the background, but the new value is readable at once from the
        // same preferences.
        prefs().edit().putBoolean(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }
}
