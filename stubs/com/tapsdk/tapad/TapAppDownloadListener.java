// Stand-in for the outside code of this name, which no registry serves: only the members the project calls.
package com.tapsdk.tapad;

/** Download progress of an ad's APK, as the host app hears it. */
public interface TapAppDownloadListener {
    void onIdle();

    void onDownloadStart();

    void onUpdateDownloadProgress(int progress);

    void onDownloadComplete();

    void onDownloadError();

    void onInstalled();
}
