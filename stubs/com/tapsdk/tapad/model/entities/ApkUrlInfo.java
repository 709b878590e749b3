// Stand-in for the outside code of this name, which no registry serves: only the members the project calls.
package com.tapsdk.tapad.model.entities;

import java.io.Serializable;

public class ApkUrlInfo implements Serializable {
    public String url;
    /** Seconds since the epoch, or seconds from the ad's arrival when small. */
    public long expire;
    public ApkDownloadConfig.ApkDownloadType apkDownloadType = ApkDownloadConfig.ApkDownloadType.ApkDownloadType_default;

    @Override
    public String toString() {
        return url;
    }
}
