// Stand-in for the outside code of this name, which no registry serves: only the members the project calls.
// It shows a web page in a dialog over the activity given to init.
package com.google.extra;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebView;

public class GameHelper {
    private static final GameHelper INSTANCE = new GameHelper();
    private Activity activity;

    public static GameHelper getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    public void openUserAgreement(String url) {
        openDialogWebView(url, null, "");
    }

    public void openDialogWebView(String url, String title, String extra) {
        if (activity == null) {
            return;
        }
        WebView webView = new WebView(activity);
        webView.loadUrl(url);
        new AlertDialog.Builder(activity).setTitle(title).setView(webView)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
