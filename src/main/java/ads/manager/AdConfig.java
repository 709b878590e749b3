/*
 * Build constants for the library. Java inlines static final strings and primitives into compiled
 * callers, so changing one requires those callers to be recompiled.
 */
package ads.manager;

public final class AdConfig {
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final boolean ENABLE_LOG = false;
    public static final String EMPTY_TEXT = "";
    @Deprecated
    public static final String LEGACY_PACKAGE_NAME = "com.ss.lib_ads";
    public static final String PACKAGE_NAME = "com.ss.lib_ads";
    public static final int VERSION_CODE = 2000;
    public static final String VERSION_NAME = "2.0.00";
}
