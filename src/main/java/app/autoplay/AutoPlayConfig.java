/*
 * The launch flow's stored choices: privacy consent, the auto-play flag, and when the user last
 * refused permissions (a new request is offered once REFUSE_INTERVAL_MS has passed).
 */
package app.autoplay;

import android.content.Context;

import autoplay.PreferenceHelper;
import autoplay.ProcessHelper;
import com.ss.fire.SmoSdkApplication;

public class AutoPlayConfig {
    /**
     * 48 hours in milliseconds: 48 × 60 × 60 × 1000 = 172,800,000.
     */
    public static final long REFUSE_INTERVAL_MS = 48L * 60 * 60 * 1000;

    public static boolean isPrivacyAgreed() {
        return PreferenceHelper.getInstance().getBoolean("isAgreePrivacy", false);
    }

    public static void setPrivacyAgreed() {
        PreferenceHelper.getInstance().putBoolean("isAgreePrivacy", true);
    }

    /**
     * The context argument is not used; the flag comes from the "autoPlay" preference, which is
     * false until something stores it.
     */
    public static boolean isAutoPlayEnabled(Context context) {
        return PreferenceHelper.getInstance().getBoolean("autoPlay", false);
    }

    public static void setAutoPlayEnabled(Context context, boolean enabled) {
        PreferenceHelper.getInstance().putBoolean("autoPlay", enabled);
    }

    public static boolean isSplashEnabled() {
        // Defaults to true, so the splash stays on until ControlHelper's cloud config or another
        // writer stores false.
        return PreferenceHelper.getInstance().getBoolean("splash", true);
    }

    /** -1 until the user first refuses. */
    public static long getLastRefuseTime() {
        return PreferenceHelper.getInstance().getLong("lastRefuseTime", -1);
    }

    public static void updateRefuseTime() {
        PreferenceHelper.getInstance().putLong("lastRefuseTime", System.currentTimeMillis());
    }

    public static boolean canShowPermissionDialog() {
        long last = getLastRefuseTime();
        // Example: after a refusal at time T, the difference at T + 47 h is below
        // REFUSE_INTERVAL_MS and the dialog is held back; from T + 48 h it may show again. A clock
        // set back before T gives a negative difference, which also holds it back.
        return last == -1 || System.currentTimeMillis() - last >= REFUSE_INTERVAL_MS;
    }

    public static boolean isMainProcess() {
        SmoSdkApplication app = SmoSdkApplication.getInstance();
        // True only in the process whose name equals the package name; any other process of the
        // app gets false.
        return app.getPackageName().equals(ProcessHelper.getProcessName(app));
    }
}
