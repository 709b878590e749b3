/*
 * Tests the launch path under Robolectric. While consent is unset, LaunchActivity shows
 * ProtocolDialog; agreeing stores the consent and starts MainActivity, and a stored consent skips
 * the dialog entirely. Ad initialisation waits for consent, and a refused permission records the
 * refusal time and shows a ConfirmDialog. Consent is set through AutoPlayConfig before the
 * activity is built, because the activity decides what to show during setup.
 */
package com.ss.fire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import org.robolectric.RuntimeEnvironment;

import com.fire.unitybridge.MainActivity;
import com.ss.fire.activitys.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.autoplay.AutoPlayConfig;
import app.autoplay.ProtocolDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {
    @Test
    public void agreeingToThePrivacyDialogStoresConsentAndOpensTheGame() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting these five permissions keeps a permission request out of the way, so the
        // consent dialog is what the activity shows.
        Shadows.shadowOf(app).grantPermissions(
                "android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION");
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ProtocolDialog dialog = (ProtocolDialog) activity.getFragmentManager().findFragmentByTag("ProtocolDialog");
        assertNotNull(dialog);
        assertFalse(AutoPlayConfig.isPrivacyAgreed());

        // The button row is the third child of the dialog's content view, and "agree" is that
        // row's second child. Any change to ProtocolDialog's layout changes these indexes.
        LinearLayout buttons = (LinearLayout) ((LinearLayout) dialog.contentView).getChildAt(2);
        ((Button) buttons.getChildAt(1)).performClick();
        // Runs the work the click posted to the main looper, including the start of the next
        // activity.
        ShadowLooper.idleMainLooper();

        assertTrue(AutoPlayConfig.isPrivacyAgreed());
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aSecondLaunchAfterConsentGoesStraightToTheGame() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LaunchActivity.REQUIRED_PERMISSIONS);
        // Consent is stored before the activity is built, so its setup goes straight to the game
        // without idling the looper.
        AutoPlayConfig.setPrivacyAgreed();
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("ProtocolDialog"));
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adsStartFromTheBundledPlacementsOnlyAfterConsent() {
        // Before consent, this call must not start ad initialisation at all.
        SmoSdkApplication.initAds("", "ch");
        assertFalse(SmoSdkApplication.isAdInitStarted());

        AutoPlayConfig.setPrivacyAgreed();
        SmoSdkApplication.initAds("", "ch");
        assertTrue(SmoSdkApplication.isAdInitStarted());
        assertTrue(ads.manager.AdManager.getInstance().isInitialized());
        // Per the test name, the ads start from the placements bundled with the app, whose reward
        // placement id is 1002.
        assertEquals("1002", ads.manager.AdManager.getInstance().getPlacementId("reward"));
    }

    @Test
    public void aRefusedPermissionShowsTheConfirmDialogAndRecordsTheRefusal() {
        // No permissions are granted here, unlike in the other launch tests.
        AutoPlayConfig.setPrivacyAgreed();
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("ProtocolDialog"));
        String[] permissions = LaunchActivity.mPermissions;
        int[] results = new int[permissions.length];
        java.util.Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_DENIED);
        // Calls the callback directly with the activity's own request code, as if the system had
        // answered with every permission denied.
        activity.onRequestPermissionsResult(LaunchActivity.REQUEST_CODE_PERMISSIONS, permissions, results);
        // Without a recorded refusal this value is -1 (see RulesTest), so a positive value shows
        // the refusal was written.
        assertTrue(AutoPlayConfig.getLastRefuseTime() > 0);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof app.dialog.ConfirmDialog);
    }
}
