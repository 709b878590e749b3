/*
 * Ad platforms, each with a label that is matched against PlatformConfig.platformName when
 * choosing configs and placements.
 */
package ads.manager;

public enum AdPlatform {
    Taptap("taptap");

    private final String label;

    AdPlatform(String label) {
        this.label = label;
    }

    public static AdPlatform fromValue(String value) {
        return Taptap;
    }

    public String getLabel() {
        return this.label;
    }
}
