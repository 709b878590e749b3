// Stand-in for the outside code of this name, which no registry serves: only the members the project calls.
package com.tapsdk.tapad.model.entities;

import java.io.Serializable;
import java.util.List;

public class AppInfo implements Serializable {
    public enum ApkVerifyType {
        APK_VERIFY_TYPE_VERIFY,
        APK_VERIFY_TYPE_NOT_VERIFY
    }

    public String packageName;
    public String apkMd5;
    public String appName;
    public long apkSize = -1;
    public List<ApkUrlInfo> apkUrls;
    public ApkVerifyType apkVerifyType = ApkVerifyType.APK_VERIFY_TYPE_VERIFY;
    public String appSize;
    public String appVersion;
    public String appDeveloper;
    public String appDescUrl;
    public String appPermissionsLink;
    public String appPrivacyPolicy;
    public ImageInfo appIconImage;
    public float tapScore;
    public String downloadInfoUrl;
}
