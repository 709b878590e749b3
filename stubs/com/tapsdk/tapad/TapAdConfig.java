// Stand-in for the outside code of this name, which no registry serves: only the members the project calls.
package com.tapsdk.tapad;

/** The host's ad settings: its media id, channel, and what device data it lets the SDK read. */
public class TapAdConfig {
    public static class CustomController {
        public boolean canUsePhoneState;
        public String devImei;

        public boolean isCanUsePhoneState() {
            return canUsePhoneState;
        }

        public String getDevImei() {
            return devImei;
        }
    }

    public long mMediaId;
    public String gameChannel;
    public CustomController mCustomController = new CustomController();
}
