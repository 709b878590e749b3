// Stand-in for the Unity host's main activity (com.fire.unitybridge), which is not rebuilt:
// it only lets the project's code start it, find it and ask it for the splash ad.
package com.fire.unitybridge;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
    public static Activity currentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        app.splash.SplashManager.splashRemoved = true;
    }

    public static void ShowSplash() {
        app.ui.AdManager.showSplash();
    }
}
