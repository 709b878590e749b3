// Stand-in for the outside code of this name, which no registry serves: only the members the project calls.
package com.tapsdk.tapad.constants;

public class Constants {
    public static class ApkDownloadErrors {
        /** Message of a download failure that has to be reported. */
        public static final String REPORTED_CAUSE = "apk download failed";
    }

    public static class DownloadEvent {
        public static final int DOWNLOAD_COMPLETE = 1;
        public static final int INSTALL_START = 2;
        public static final int INSTALL_COMPLETE = 3;
    }

    public static class SwitchValue {
        public static final int DISABLED = 0;
    }
}
