package com.ss.fire;

import android.content.Intent;

import com.ss.fire.activitys.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.autoplay.ProtocolDialog;

/**
 * Starts the app as a launcher would, under Robolectric (mvn -q test-compile exec:exec): the
 * application, then LaunchActivity; the consent dialog is agreed to and the activity that opens
 * next is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        // the user allows the permissions that the app asks for
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(LaunchActivity.REQUIRED_PERMISSIONS);
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ProtocolDialog dialog = (ProtocolDialog) activity.getFragmentManager().findFragmentByTag("ProtocolDialog");
        System.out.println("consent dialog shown: " + (dialog != null));
        if (dialog != null) {
            android.view.ViewGroup buttons = (android.view.ViewGroup) ((android.view.ViewGroup) dialog.contentView).getChildAt(2);
            buttons.getChildAt(1).performClick();
            ShadowLooper.idleMainLooper();
        }
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        System.out.println("next activity: " + (next == null ? "none" : next.getComponent().getClassName()));
    }
}
