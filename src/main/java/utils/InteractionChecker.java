package utils;

import com.tapsdk.tapad.model.entities.InteractionInfo;

public class InteractionChecker {
    /** The hot area shows when the ad has interaction info. */
    public static boolean isAdHotVisible(InteractionInfo info) {
        return info != null;
    }
}
