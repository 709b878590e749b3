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
 * next is printed. The game activity then starts and, as the game engine would, puts up the float
 * menu and listens for a shake.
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
        if (next != null) {
            android.app.Activity game = Robolectric.buildActivity(com.fire.unitybridge.MainActivity.class, next).setup().get();
            com.google.extra.GameHelper.getInstance().init(game);
            floatwindow.FloatWindow.createWindow2(game);
            System.out.println("float menu shown: " + floatwindow.FloatWindow.activityWindows.containsKey(game));
            boolean shaking = shake.sensor.ShakeAnimationController.create(game, new shake.sensor.ShakeCallback() {
                public void onUnavailable() { System.out.println("no sensors for shake detection"); }
                public void onShakeLevel(int level) { System.out.println("shake level " + level); }
            }).start(new shake.detector.ShakeDetector());
            System.out.println("shake detection started: " + shaking + " (false without an accelerometer)");
        }
    }
}
