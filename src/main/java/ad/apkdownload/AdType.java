/*
 * Lists the ad formats as plain enum constants without extra data.
 */
package ad.apkdownload;

public enum AdType {
    Banner, RewardedAd, SplashAd, NativeFeedAd, InterstitialAd
}
