/*
 * Routes the app's ad requests to one platform adapter, using a list of platform configs that map
 * each ad type to a placement id. init must run first: it records the application context, gives
 * secondary processes their own WebView data directory, loads the configs from the supplied JSON
 * or through ConfigLoader, and initialises the current platform's adapter with the user id and
 * cache flag held at that moment. After that, each show, load or query method looks up the
 * placement for the given ad type and hands its id to AdAdapter.forPlatform. When no placement
 * matches, most calls do nothing or return null, false or an empty string.
 */
package ads.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.ss.lib_ads.platform.AdAdapter;
import com.ss.lib_ads.platform.PlatformConfig;
import core.AppContext;
import com.ss.lib_ads.utils.ConfigLoader;
import com.ss.lib_ads.utils.DebugLog;
import com.ss.lib_ads.utils.Logger;
import unit.LengthUnit;

import java.util.ArrayList;
import java.util.List;

public final class AdManager {
    /**
     * Placement configs. The list starts empty, so lookups made before init find nothing; init
     * replaces it with the parsed or loaded list.
     */
    private List<PlatformConfig> adConfigs;
    private String appChannel;
    private String appKey;
    private String appSecret;
    private String appToken;
    private String channel;
    private boolean initialized;
    private AdStateListener platformListener;

    private static AdManager instance = null;
    private boolean cacheEnabled;
    /**
     * Holds a fixed default until init overwrites it with the application's package name, which is
     * also what the process name is compared against.
     */
    private String packageName = "lib_ads";
    private long timeoutMillis = 0;
    private String userId;
    /**
     * Starts at the enum's only constant. Placement lookups and adapter calls read this value, so
     * a change through setPlatform affects every later call.
     */
    private AdPlatform platform = AdPlatform.Taptap;
    public int logLevel = 1;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    private AdManager() {
        this.initialized = false;
        this.userId = "";
        this.channel = "";
        this.appKey = "";
        this.appSecret = "";
        this.appToken = "";
        this.appChannel = "";
        this.cacheEnabled = true;
        this.adConfigs = new ArrayList<>();
    }

    /**
     * Finds the first config whose platformName equals the current platform's label and
     * initialises the adapter with that config's app id, key, secret and extra, plus the current
     * userId and cacheEnabled. Those setters must therefore be called before init for their values
     * to reach the adapter. Returns FALSE when the list or application is null, when the matching
     * entry lacks an app id or key, or when no entry names the platform.
     */
    private Boolean initPlatform(Application application, boolean isDebug, DismissListener onDismissListener) {
        Logger.debug("InitAdPlatform mCurrentPlatform=" + this.platform + "," + isDebug);

        List<PlatformConfig> list = this.adConfigs;
        if (list == null || application == null) {
            return Boolean.FALSE;
        }
        for (int i = 0; i < list.size(); i++) {
            PlatformConfig config = this.adConfigs.get(i);
            if (TextUtils.equals(config.platformName, this.platform.getLabel())) {
                if (TextUtils.isEmpty(config.appId) || TextUtils.isEmpty(config.appKey)) {
                    return Boolean.FALSE;
                }
                AdAdapter.init(this.platform, application, config.appId, config.appKey, config.appSecret, config.extra, this.userId, isDebug, this.cacheEnabled, onDismissListener);
                return Boolean.TRUE;
            }
        }
        // Reached when no config names the current platform: no adapter is initialised, so init
        // does not mark the manager initialised.
        return Boolean.FALSE;
    }

    /**
     * Scans every config for the given platform and returns the first placement whose adType
     * equals the argument, or null. For example, if one config lists banner with id b1 and video
     * with id v1, asking for "video" returns the v1 entry and asking for "feed" returns null.
     * TextUtils.equals treats two nulls as equal, so a null adType matches a placement whose
     * adType is null. Callers treat null as a reason to skip the request.
     */
    private PlatformConfig.PlacementConfig findPlacement(AdPlatform platform, String adType) {
        if (this.adConfigs == null) {
            return null;
        }
        for (PlatformConfig platformConfig : this.adConfigs) {
            if (TextUtils.equals(platformConfig.platformName, platform.getLabel())) {
                for (PlatformConfig.PlacementConfig placementConfig : platformConfig.placements) {
                    if (TextUtils.equals(placementConfig.adType, adType)) {
                        return placementConfig;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns a two-element array holding the platform label and the placement id, for example the
     * label and "v1" for "video" in the example above. It returns two nulls when the platform is
     * unset or has no such placement.
     */
    private String[] resolvePlacement(String adType, @Deprecated List<String> reserved) {
        String[] result = {null, null};
        if (this.platform != null) {
            PlatformConfig.PlacementConfig placement = findPlacement(this.platform, adType);
            if (placement != null) {
                result[0] = this.platform.getLabel();
                result[1] = placement.placementId;
            }
        }
        return result;
    }

    /**
     * The four basic types are always accepted, feed and native defer to isPlatformSupported,
     * reward asks the platform adapter, and any other type is refused. A switch on a String
     * dereferences it, so a null adType throws NullPointerException.
     */
    private boolean supportsAdType(String adType, AdPlatform platform, String platformName) {
        switch (adType) {
            case "banner":
            case "splash":
            case "video":
            case "interaction":
                return true;
            case "feed":
            case "native":
                return isPlatformSupported(platform, platformName);
            case "reward":
                return AdAdapter.forPlatform(platform).supportsReward();
            default:
                return false;
        }
    }

    private boolean isPlatformSupported(AdPlatform currentPlatform, String targetPlatformName) {
        return true;
    }

    /**
     * Linear search of the enum constants for one whose label equals the name; returns null when
     * none matches.
     */
    private AdPlatform platformFromName(String platformName) {
        int index = 0;
        while (index < AdPlatform.values().length) {
            AdPlatform platform = AdPlatform.values()[index];
            if (!TextUtils.equals(platform.getLabel(), platformName)) {
                index++;
            } else {
                return platform;
            }
        }
        return null;
    }

    public boolean isTypeEnabled(String adType) {
        AdAdapter adapter = AdAdapter.forPlatform(this.platform);
        return adapter.isTypeEnabled(adType);
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Resolves the ad type to its placement id and toggles that placement in the adapter; an
     * unknown type is ignored.
     */
    public void setPlacementEnabled(String adType, boolean enabled) {
        PlatformConfig.PlacementConfig placement = findPlacement(this.platform, adType);
        if (placement != null) {
            AdAdapter.forPlatform(this.platform).setEnabled(placement.placementId, enabled);
        }
    }

    /**
     * An unknown ad type reaches the adapter as an empty placement id, because getPlacementId
     * returns "" rather than null.
     */
    public boolean isPlacementReady(String adType) {
        String placementId = getPlacementId(adType);
        AdAdapter adapter = AdAdapter.forPlatform(this.platform);
        return adapter.isPlacementReady(placementId);
    }

    public String getPlacementId(String adType) {
        PlatformConfig.PlacementConfig placement = findPlacement(this.platform, adType);
        return placement != null ? placement.placementId : "";
    }

    /**
     * Gives the same result as getPlacementId("video").
     */
    public String getVideoPlacementId() {
        PlatformConfig.PlacementConfig placement = findPlacement(this.platform, "video");
        return placement != null ? placement.placementId : "";
    }

    public boolean isVideoReady() {
        String placementId = getVideoPlacementId();
        AdAdapter adapter = AdAdapter.forPlatform(this.platform);
        return adapter.isVideoReady(placementId);
    }

    public boolean isDebug() {
        AdAdapter adapter = AdAdapter.forPlatform(this.platform);
        return adapter.isDebug();
    }

    /**
     * This value is read only when init initialises the adapter, so a value set after init does
     * not reach the adapter through this class.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setPlacementData(String adType) {
        PlatformConfig.PlacementConfig placement = findPlacement(this.platform, adType);
        if (placement != null) {
            AdAdapter.forPlatform(this.platform).setPlacementData(placement.placementId, adType);
        }
    }

    public void setDebugMode(boolean debug) {
        Logger.setDebug(debug);
    }

    public void reportEvent(String event) {
        AdAdapter adapter = AdAdapter.forPlatform(this.platform);
        adapter.reportEvent("", event);
    }

    public void reportImpression(String impression) {
        AdAdapter adapter = AdAdapter.forPlatform(this.platform);
        adapter.reportImpression("", impression);
    }

    public AdStateListener getPlatformListener() {
        return platformListener;
    }

    public int getLogLevel() {
        return this.logLevel;
    }

    public void showFeed(String adType, Activity activity, FeedListener listener) {
        PlatformConfig.PlacementConfig placement = findPlacement(this.platform, adType);
        if (placement != null) {
            AdAdapter adapter = AdAdapter.forPlatform(this.platform);
            adapter.showFeed(activity, placement.adType, placement.placementId, listener);
        }
    }

    /**
     * Returns true only when configs were obtained and the platform adapter accepted them; on any
     * false return, initialized is left unchanged. The application must be non-null, since
     * getPackageName is called on it before initPlatform's null check.
     */
    public boolean init(Application application, boolean isDebug, String placementsJson, DismissListener onDismissListener) {
        AppContext.init(application);
        this.packageName = application.getPackageName();
        // WebView data directories must differ between processes of the same app
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Application.getProcessName exists only from API 28, which the guard ensures. The
            // main process's name equals the package name, so it keeps the default WebView
            // directory, while any other process gets a suffix. WebView accepts a suffix only
            // before the first WebView is created in the process, so init has to run early.
            String processName = Application.getProcessName();
            if (!this.packageName.equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
        // A non-empty string is parsed by fastjson as an array of PlatformConfig; for null or
        // empty input the configs come from ConfigLoader instead.
        if (!TextUtils.isEmpty(placementsJson)) {
            this.adConfigs = JSON.parseArray(placementsJson, PlatformConfig.class);
        } else {
            this.adConfigs = ConfigLoader.load(application, placementsJson);
        }
        // A null list from either source stops init before any adapter is initialised.
        if (this.adConfigs == null) {
            Logger.error("AdsManager", "AdsManager 初始化失");
            return false;
        }
        Logger.info("AdsManager", JSON.toJSONString(this.adConfigs));
        if (!initPlatform(application, isDebug, onDismissListener).booleanValue()) {
            return false;
        }
        this.initialized = true;
        return true;
    }

    public AdPlatform getPlatform() {
        return this.platform;
    }

    public boolean isFullVideoReady() {
        AdAdapter adapter = AdAdapter.forPlatform(this.platform);
        return adapter.isFullVideoReady();
    }

    public boolean isRewardReady() {
        AdAdapter adapter = AdAdapter.forPlatform(this.platform);
        return adapter.isRewardReady();
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public void showInteraction(String adType, Context context) {
        PlatformConfig.PlacementConfig placement = findPlacement(this.platform, adType);
        if (placement != null) {
            AdAdapter.forPlatform(this.platform).showInteraction(context, placement.placementId);
        }
    }

    public void showBanner(String adType, Context context, int viewWidth, int viewHeight, float density) {
        PlatformConfig.PlacementConfig placement = findPlacement(this.platform, adType);
        if (placement != null) {
            AdAdapter.forPlatform(this.platform).showBanner(context, placement.placementId, viewWidth, viewHeight, density);
        }
    }

    /**
     * Returns null when the ad type has no placement; otherwise returns the view the adapter
     * builds.
     */
    public View createNativeView(String adType, Activity activity, ViewGroup container, boolean repeat, int widthDp, boolean isLandscape, VideoListener videoListener) {
        PlatformConfig.PlacementConfig placement = findPlacement(this.platform, adType);
        if (placement != null) {
            AdAdapter adapter = AdAdapter.forPlatform(this.platform);
            return adapter.createNativeView(placement.adType, placement.placementId, activity, container, repeat, widthDp, isLandscape, videoListener);
        }
        return null;
    }

    public void showInteractionAd(String adType, Activity activity, int widthDp, int heightDp) {
        PlatformConfig.PlacementConfig placement = findPlacement(this.platform, adType);
        if (placement != null) {
            AdAdapter.forPlatform(this.platform).showInteractionAd(activity, placement.placementId, placement.extra);
        }
    }

    public void loadBanner(String adType, Context context, int viewWidth, int viewHeight, float density) {
        PlatformConfig.PlacementConfig placement = findPlacement(this.platform, adType);
        if (placement != null) {
            AdAdapter.forPlatform(this.platform).loadBanner(context, placement.placementId, viewWidth, viewHeight, density);
        }
    }

    public void loadReward(String adType, Context context, int widthDp, int heightDp) {
        PlatformConfig.PlacementConfig placement = findPlacement(this.platform, adType);
        if (placement != null) {
            AdAdapter.forPlatform(this.platform).loadReward(context, placement.placementId, widthDp, heightDp);
        }
    }

    public void showFullVideo(String adType, Context context, int orientation) {
        PlatformConfig.PlacementConfig placement = findPlacement(this.platform, adType);
        if (placement != null) {
            AdAdapter.forPlatform(this.platform).showFullVideo(context, placement.placementId, orientation);
        }
    }

    public void destroyAd(String adType, Context context) {
        PlatformConfig.PlacementConfig placement = findPlacement(this.platform, adType);
        if (placement != null) {
            AdAdapter.forPlatform(this.platform).destroyAd(context, placement.placementId);
        }
    }

    public void setPlatformListener(AdStateListener listener) {
        this.platformListener = listener;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public void setAppInfo(String appKey, String appSecret, String appToken, String appChannel) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.appToken = appToken;
        this.appChannel = appChannel;
    }

    /**
     * Changes the platform for all later lookups and returns the shared instance for chaining.
     * Call it before init so that the matching config is the one initialised.
     */
    @Deprecated
    public AdManager setPlatform(Application application, AdPlatform platform) {
        this.platform = platform;
        return instance;
    }

    /**
     * This flag is passed to the adapter only during init, so it must be set before init to take
     * effect.
     */
    public void setCacheEnabled(boolean enabled) {
        this.cacheEnabled = enabled;
    }

    public View loadNativeView(String adType, Activity activity, ViewGroup container, int viewWidth, int viewHeight, boolean isFullscreen, AdLoadListener adLoadListener) {
        // Delegates to createStyledNativeView with the unit fixed to Percent, passing viewWidth
        // and viewHeight into its screenWidth and factor parameters.
        return createStyledNativeView(adType, activity, LengthUnit.Percent, container, viewWidth, viewHeight, isFullscreen, adLoadListener);
    }

    /**
     * Returns false without calling the adapter when no placement matches; otherwise returns the
     * adapter's result.
     */
    public boolean showBannerAd(String adType, Activity activity, int screenWidth, int factor, BannerListener listener) {
        PlatformConfig.PlacementConfig placement = findPlacement(this.platform, adType);
        if (placement != null) {
            AdAdapter adapter = AdAdapter.forPlatform(this.platform);
            return adapter.showBannerWithListener(placement.adType, placement.placementId, activity, screenWidth, factor, listener, false);
        }
        return false;
    }

    @Deprecated
    public View createNativeViewLegacy(String adType, Activity activity, ViewGroup container, int screenWidth, int factor, boolean isFullscreen, AdLoadListener listener) {
        return createStyledNativeView(adType, activity, LengthUnit.Percent, container, screenWidth, factor, isFullscreen, listener);
    }

    /**
     * Passes the placement's type and id, together with the caller's unit, sizes and listener, to
     * the adapter's styled-view builder; returns null when no placement matches.
     */
    public View createStyledNativeView(String adType, Activity activity, LengthUnit unit, ViewGroup container, int screenWidth, int factor, boolean isFullscreen, AdLoadListener adLoadListener) {
        PlatformConfig.PlacementConfig placement = findPlacement(this.platform, adType);
        if (placement != null) {
            AdAdapter adapter = AdAdapter.forPlatform(this.platform);
            return adapter.createStyledView(placement.adType, activity, unit, placement.placementId, container, screenWidth, factor, isFullscreen, adLoadListener);
        }
        return null;
    }

    public boolean showInterstitial(String adType, Activity activity, InteractionListener listener) {
        PlatformConfig.PlacementConfig placement = findPlacement(this.platform, adType);
        if (placement != null) {
            AdAdapter adapter = AdAdapter.forPlatform(this.platform);
            return adapter.showInterstitial(placement.adType, placement.placementId, activity, listener, placement.extra);
        }
        // Unlike the other show methods, this one reports a missing placement to the listener,
        // when one is given, before returning false.
        if (listener != null) {
            listener.onError("找不到广告位");
        }
        return false;
    }

    public void showSplashAd(String adType, Context context, String targetPage, int widthDp, boolean isLandscape, SplashAdListener listener) {
        PlatformConfig.PlacementConfig placement = findPlacement(this.platform, adType);
        if (placement != null) {
            // The listener is registered before the adapter starts the splash, so any event later
            // forwarded through SplashEvents reaches it. Without a placement, the previously
            // registered listener stays in place.
            SplashEvents.getInstance().setListener(listener);
            DebugLog.log("AdType=" + this.platform);
            AdAdapter.forPlatform(this.platform).showSplash(context, placement.adType, placement.placementId, targetPage, isLandscape, widthDp);
        }
        DebugLog.log("showSplash:" + targetPage);
        setAppInfo("", "", "", "");
    }
}
