package oaid;

import java.lang.reflect.Method;

/** Reads an Android system property; the default when it is absent or cannot be read. */
public class SystemProperty {
    public static String get(String key, String defaultValue) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
