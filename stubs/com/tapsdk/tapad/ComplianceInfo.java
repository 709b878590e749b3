// Stand-in for the outside code of this name, which no registry serves: only the members the project calls.
package com.tapsdk.tapad;

/** The app facts and links that a download ad has to show. */
public interface ComplianceInfo {
    String getAdLogIconUrl();

    String getAppName();

    String getAppVersion();

    String getDeveloperName();

    String getFunctionDescUrl();

    String getPermissionUrl();

    String getPrivacyUrl();
}
