/*
 * One ad platform's entry in the placement config JSON: its name, app credentials and the
 * placements that map each ad type to a placement id. fastjson fills the public fields.
 */
package com.ss.lib_ads.platform;

import java.util.ArrayList;
import java.util.List;

public class PlatformConfig {
    public String platformName;
    public String appId;
    public String appKey;
    public String appSecret;
    public String extra;
    public List<PlacementConfig> placements = new ArrayList<>();

    public static class PlacementConfig {
        public String adType;
        public String placementId;
        public String extra;
    }
}
