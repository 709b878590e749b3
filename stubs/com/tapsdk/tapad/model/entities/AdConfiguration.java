// Stand-in for the ad SDK's global configuration entity, which no registry serves: only the members the project calls.
package com.tapsdk.tapad.model.entities;

import java.util.ArrayList;
import java.util.List;

public class AdConfiguration {
    public DefaultImages defaultImages = new DefaultImages();
    public FeatureFlags featureFlags;
    public long splashTimeoutDurationInMillis;

    public static class DefaultImages {
        public ImageInfo horizontalDefaultImageInfo = new ImageInfo();
        public ImageInfo verticalDefaultImageInfo = new ImageInfo();
    }

    public static class FeatureFlags {
        public List<FeatureFlag> flags = new ArrayList<>();
    }
}
