/*
 * The adapter that AdManager hands each request to, one per platform. init records the platform's
 * credentials, sends the device report, has network changes reported, starts the OAID fetch and
 * fetches the SDK's configuration; banners go through BannerAdHelper and interstitial or reward
 * videos through InterstitialAdHelper, one helper per placement id, with their callbacks turned
 * into the ads.manager listeners (a reward video's reward comes through its RewardAdRegistry
 * callback); the splash shows its ad through SplashEvents; a feed ad is rendered for the game to
 * place, and a native video view plays the video of the placement's ad. The game's own events and
 * impressions go to the ad server's report path.
 */
package com.ss.lib_ads.platform;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ad.apkdownload.ErrorCode;
import ad.apkdownload.RewardAdRegistry;
import ad.info.AdConfigManager;
import ad.info.OaidFetcher;
import app.report.DeviceReportTask;
import app.report.NetChangeReportTask;
import network.NetworkMonitor;
import ads.manager.AdLoadListener;
import ads.manager.AdPlatform;
import ads.manager.BannerListener;
import ads.manager.DismissListener;
import ads.manager.FeedListener;
import ads.manager.InteractionListener;
import ads.manager.SplashEvents;
import ads.manager.VideoListener;
import app.feed.TapFeedAdImpl;
import com.ss.lib_ads.api.AdCallbacks;
import com.ss.lib_ads.api.AdNativeManager;
import com.ss.lib_ads.api.BannerAdHelper;
import com.ss.lib_ads.api.InterstitialAdHelper;
import com.ss.lib_ads.utils.Logger;
import com.ss.lib_ads.utils.ScreenUtils;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.feed.FeedOption;
import com.tapsdk.tapad.feed.TapFeedAdView;
import com.tapsdk.tapad.TapSplashAd;
import report.ReportManager;
import reportdata.ReportBuilder;
import unit.LengthUnit;
import utils.ActivityUtils;
import video.VideoPlayerView;

import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the per-placement state for one platform. Helpers and switches are kept in maps keyed by
 * the placement id string, so the same id always reaches the same helper until destroyAd drops it.
 */
public class AdAdapter {
    private static final String TAG = "AdAdapter";
    /**
     * Holds one adapter per platform. Each is created on first request by forPlatform, and nothing
     * here removes it afterwards.
     */
    private static final Map<AdPlatform, AdAdapter> ADAPTERS = new EnumMap<>(AdPlatform.class);

    /**
     * Set by init from isDebug and only read back through isDebug(); init does not pass it on to
     * Logger.setDebug.
     */
    private boolean debug;
    /**
     * Banner helpers by placement id. banner() fills it lazily and destroyAd empties it one id at
     * a time.
     */
    private final Map<String, BannerAdHelper> banners = new HashMap<>();
    /**
     * Interstitial and reward-video helpers by placement id. The ready checks look only here, so a
     * placement counts as not ready until something has created its helper and an ad is held in
     * it.
     */
    private final Map<String, InterstitialAdHelper> interstitials = new HashMap<>();
    /**
     * Explicit on/off switches from setEnabled. An id that was never set counts as on, because the
     * show methods read it with getOrDefault(..., true) and isTypeEnabled reacts only to
     * Boolean.FALSE.
     */
    private final Map<String, Boolean> enabled = new HashMap<>();
    /**
     * Maps a placement id to its ad type, as given to setPlacementData. Only isTypeEnabled reads
     * it, to find which switches belong to a type.
     */
    private final Map<String, String> placementTypes = new HashMap<>();

    /**
     * Synchronized on the class, so two threads asking for a new platform at once still share one
     * adapter, instead of one thread overwriting the other's entry in the map.
     */
    public static synchronized AdAdapter forPlatform(AdPlatform platform) {
        AdAdapter adapter = ADAPTERS.get(platform);
        if (adapter == null) {
            adapter = new AdAdapter();
            ADAPTERS.put(platform, adapter);
        }
        return adapter;
    }

    /**
     * Runs the start-up steps in order and returns without waiting on any of them. The device
     * report runs on its own thread, the configuration query runs on the RxJava io scheduler, and
     * onDismiss is called at the end on the caller's thread. Calling init again repeats every step
     * for the same adapter.
     */
    public static void init(AdPlatform platform, Application application, String appId, String appKey, String appSecret,
                            String extra, String userId, boolean isDebug, boolean cacheEnabled, DismissListener listener) {
        AdAdapter adapter = forPlatform(platform);
        adapter.debug = isDebug;
        Logger.info(TAG, "init " + platform.getLabel() + " appId=" + appId + " user=" + userId + " cache=" + cacheEnabled);
        // the device report now, and a report with the network-change logs on each network change
        new Thread(new DeviceReportTask(application)).start();
        // The monitor is given the application before the listener is added, and each init call
        // adds one more NetChangeReportTask.
        NetworkMonitor.getInstance().init(application);
        NetworkMonitor.getInstance().addListener(new NetChangeReportTask(application));
        // Starts the OAID fetch; nothing in this method waits for it or reads its result.
        OaidFetcher.getInstance().init();
        // the SDK's global configuration (default images, splash timeout, feature flags), fetched once
        TapAdConfig config = new TapAdConfig();
        // A numeric appId such as "1234" becomes the media id. Any other string is only logged,
        // mMediaId keeps its default, and the query below still runs.
        try {
            config.mMediaId = Long.parseLong(appId);
        } catch (NumberFormatException e) {
            Logger.info(TAG, "media id is not a number: " + appId);
        }
        // The result is only logged, on success or failure. Nothing here waits for the
        // configuration, so ads can be requested before it arrives.
        AdConfigManager.getInstance().queryAdConfiguration(config).subscribeOn(Schedulers.io()).subscribe(
                c -> Logger.info(TAG, "configuration ready"), e -> Logger.info(TAG, "configuration failed: " + e));
        // Called right away, before the report thread, the OAID fetch or the configuration query
        // can have finished; a null listener is allowed.
        if (listener != null) {
            listener.onDismiss();
        }
    }

    /**
     * A constant true: reward videos go through showInterstitial with the type "reward" on every
     * platform's adapter.
     */
    public boolean supportsReward() {
        return true;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setEnabled(String placementId, boolean on) {
        enabled.put(placementId, on);
    }

    public void setPlacementData(String placementId, String adType) {
        placementTypes.put(placementId, adType);
    }

    /** A type is on unless a placement recorded for it was switched off. */
    public boolean isTypeEnabled(String adType) {
        // Scans every recorded placement, so one switched-off placement turns the whole type off.
        // Suppose "101" and "102" are both recorded as "banner" and setEnabled("102", false) was
        // called: isTypeEnabled("banner") is then false, even though "101" is on. A type with no
        // recorded placement returns true.
        for (Map.Entry<String, String> e : placementTypes.entrySet()) {
            if (e.getValue().equals(adType) && Boolean.FALSE.equals(enabled.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    public boolean isPlacementReady(String placementId) {
        // Ready means a helper exists for the id and its interstitialAd field holds an ad. An id
        // that was never loaded or shown has no helper, so the check gives false without creating
        // one.
        InterstitialAdHelper helper = interstitials.get(placementId);
        return helper != null && helper.interstitialAd != null;
    }

    public boolean isVideoReady(String placementId) {
        // Uses the same check as isPlacementReady, because video and interstitial placements share
        // one helper map.
        return isPlacementReady(placementId);
    }

    public boolean isFullVideoReady() {
        // True as soon as any placement's helper holds an ad, whatever ad type that placement was
        // used for; false when there are no helpers at all.
        for (String id : interstitials.keySet()) {
            if (isPlacementReady(id)) {
                return true;
            }
        }
        return false;
    }

    public boolean isRewardReady() {
        // Gives the same answer as isFullVideoReady, so a loaded interstitial also counts as a
        // ready reward.
        return isFullVideoReady();
    }

    public void reportEvent(String tag, String event) {
        // The type string, "event" here and "impression" below, is the only thing that tells the
        // two report kinds apart.
        report("event", tag, event);
    }

    public void reportImpression(String tag, String impression) {
        report("impression", tag, impression);
    }

    /** Sends the game's event or impression to the ad server's report path, as the SDK's reports go. */
    private static void report(String type, String tag, String name) {
        // The tag becomes the report's from-method and the name becomes its message; both report
        // kinds use event(0).
        ReportManager.getInstance().event(0).report(new ReportBuilder().setType(type).setFromMethod(tag).setMessage(name));
    }

    /** The ad request for the placement's ad space, or null when its id is no number. */
    private static AdRequest request(String placementId) {
        try {
            // Integer.parseInt decides the result. "1001" gives a request for space 1001, while
            // "abc", an empty string or a number beyond int range throws and yields null; each
            // caller in this class turns that null into a "bad placement" error.
            return new AdRequest.Builder().withSpaceId(Integer.parseInt(placementId)).build();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private InterstitialAdHelper interstitial(String placementId) {
        // Reuses the helper made by an earlier call for the same id, so a load through loadReward
        // and a later show reach the same helper and the ad it holds.
        InterstitialAdHelper helper = interstitials.get(placementId);
        if (helper == null) {
            helper = new InterstitialAdHelper();
            interstitials.put(placementId, helper);
        }
        return helper;
    }

    private BannerAdHelper banner(String placementId) {
        // Follows the same lazy pattern as interstitial(): one BannerAdHelper per id, kept until
        // destroyAd removes it.
        BannerAdHelper helper = banners.get(placementId);
        if (helper == null) {
            helper = new BannerAdHelper();
            banners.put(placementId, helper);
        }
        return helper;
    }

    public boolean showBannerWithListener(String adType, String placementId, Activity activity, int screenWidth, int factor,
                                          final BannerListener listener, boolean top) {
        // Only an explicit setEnabled(id, false) stops the banner here; the method then returns
        // false without calling the listener.
        if (!enabled.getOrDefault(placementId, true)) {
            return false;
        }
        // Each callback checks the listener, so a null listener is allowed and its events are
        // simply dropped. onAdShow's code and onAdClosed's reason are not passed on.
        banner(placementId).showAd(adType, placementId, activity, null, top, 0, false, new AdCallbacks.BannerCallback() {
            @Override
            public void onAdShow(int code) {
                if (listener != null) listener.onBannerShow();
            }

            @Override
            public void onAdClicked() {
                if (listener != null) listener.onBannerClick();
            }

            @Override
            public void onAdClosed(String reason) {
                if (listener != null) listener.onBannerClose();
            }

            @Override
            public void onError(String message) {
                if (listener != null) listener.onBannerError(message);
            }
        });
        // True only means the request was handed to the helper; a failure arrives later through
        // onBannerError.
        return true;
    }

    public boolean showInterstitial(String adType, String placementId, Activity activity, final InteractionListener listener, String extra) {
        // A switched-off placement returns false at once, before any reward callback is registered
        // or any helper is created.
        if (!enabled.getOrDefault(placementId, true)) {
            return false;
        }
        // A reward placement is registered with RewardAdRegistry only when its id is all digits.
        // With "reward" and "1001" the callback is registered under 1001; with a non-numeric id
        // the video still shows, but onInteractionReward is never called.
        if ("reward".equals(adType) && placementId.matches("\\d+")) {
            RewardAdRegistry.register(Integer.valueOf(placementId), new RewardAdRegistry.RewardAdCallback() {
                // The registry's show, close and click events are left empty, because the
                // InterstitialCallback below already reports show and close.
                public void onAdShow() { }
                public void onAdClose() { }
                public void onAdClick() { }
                public void onSkippedVideo() { }
                public void onVideoComplete() { }

                public void onVideoError() {
                    // The registry's video error carries no message, so the listener gets the
                    // description of ErrorCode.COMMON_INIT_ERROR instead.
                    if (listener != null) listener.onInteractionPlayError(ErrorCode.COMMON_INIT_ERROR.getDescription());
                }

                public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                    // Only a verified reward reaches onInteractionReward; the amount, name and
                    // error fields are not passed on.
                    if (rewardVerify && listener != null) listener.onInteractionReward();
                }
            });
        }
        // The method returns whatever the helper's showVideo returns.
        return interstitial(placementId).showVideo(adType, placementId, activity, 0, 0, new AdCallbacks.InterstitialCallback() {
            // onAdLoaded is left empty, so the listener hears nothing until the ad shows.
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdShow(int code) {
                if (listener != null) listener.onInteractionShow();
            }

            @Override
            public void onAdClose() {
                if (listener != null) listener.onAdClosed();
            }

            @Override
            public void onAdError() {
                // A playback failure reaches onInteractionPlayError with the fixed text "play
                // error". A helper error that has its own message goes to the listener's separate
                // onError.
                if (listener != null) listener.onInteractionPlayError("play error");
            }

            @Override
            public void onError(String message) {
                if (listener != null) listener.onError(message);
            }
        });
    }

    public void showInteraction(Context context, String placementId) {
        // Finds the activity behind the context and shows with the type "interaction" and no
        // listener, so the boolean result and every callback are dropped.
        showInterstitial("interaction", placementId, ActivityUtils.getActivity(context), null, null);
    }

    public void showInteractionAd(Activity activity, String placementId, String extra) {
        // Works like showInteraction but takes the activity directly and passes extra on to
        // showInterstitial.
        showInterstitial("interaction", placementId, activity, null, extra);
    }

    public void loadReward(Context context, String placementId, int widthDp, int heightDp) {
        // Only preloads through the placement's helper, creating the helper if needed; this is
        // what lets isPlacementReady and the other ready checks turn true.
        interstitial(placementId).loadAd(context, placementId, false);
    }

    public void showFullVideo(Context context, String placementId, int orientation) {
        // The type "video" skips the reward registration, and with a null listener the show, close
        // and error callbacks are dropped as well.
        showInterstitial("video", placementId, ActivityUtils.getActivity(context), null, null);
    }

    public void showBanner(Context context, String placementId, int viewWidth, int viewHeight, float density) {
        // Banners need an Activity, and any other context is ignored without an error. viewWidth
        // and viewHeight are passed in as showBannerWithListener's screenWidth and factor.
        if (context instanceof Activity) {
            showBannerWithListener("banner", placementId, (Activity) context, viewWidth, viewHeight, null, false);
        }
    }

    public void loadBanner(Context context, String placementId, int viewWidth, int viewHeight, float density) {
        // Shows the banner at once through showBanner instead of only preparing it.
        showBanner(context, placementId, viewWidth, viewHeight, density);
    }

    public void destroyAd(Context context, String placementId) {
        // Closes the banner with the reason "destroy" and forgets both helpers. The next call for
        // this id then starts from a fresh helper, and isPlacementReady gives false until a new ad
        // is held.
        BannerAdHelper helper = banners.remove(placementId);
        if (helper != null) {
            helper.closeAd("destroy");
        }
        interstitials.remove(placementId);
    }

    /** The splash is the placement's ad shown over the activity for its countdown; its events go to SplashEvents. */
    public void showSplash(final Context context, String adType, String placementId, String targetPage, boolean isLandscape, int logoRes) {
        final SplashEvents events = SplashEvents.getInstance();
        // A non-numeric id fails at once with notifyFailed(false, ...), the same flag a failed
        // load uses; errors at show time use true.
        AdRequest request = request(placementId);
        if (request == null) {
            events.notifyFailed(false, "bad placement " + placementId);
            return;
        }
        // On each call the loader comes from AdNativeManager for this context and placement.
        AdNativeManager.getInstance().createAdNative(context, placementId).loadSplashAd(
                request, new TapAdNative.SplashAdListener() {
                    @Override
                    public void onSplashAdLoad(TapSplashAd ad) {
                        // Signalled before the interaction listener is set and the ad is shown, so
                        // notifyLoaded comes ahead of any show, skip, progress or error event from
                        // this ad.
                        events.notifyLoaded();
                        ad.setSplashInteractionListener(new TapSplashAd.SplashInteractionListener() {
                            @Override
                            public void onAdShow() {
                                events.notifyShow();
                            }

                            @Override
                            public void onAdSkip() {
                                events.notifySkip();
                            }

                            @Override
                            public void onAdTimeOver() {
                                events.notifyTimeOver();
                            }

                            @Override
                            public void onProgress(long remainingMs) {
                                // The remaining time in milliseconds is passed on unchanged.
                                events.notifyProgress(remainingMs);
                            }

                            @Override
                            public void onAdError() {
                                events.notifyFailed(true, "show failed");
                            }
                        });
                        // The context must be an Activity here; any other context makes this cast
                        // throw inside the load callback.
                        ad.show((Activity) context);
                    }

                    @Override
                    public void onError(int code, String message) {
                        // The code and message are joined as "code:message": for example, 3 and
                        // "timeout" give "3:timeout".
                        events.notifyFailed(false, code + ":" + message);
                    }
                });
    }

    /**
     * Loads the placement's feed ad and renders it; the view goes to onFeedRender for the game to
     * place, onFeedShow follows when it is attached, and clicks on its picture or button report
     * onFeedClick.
     */
    public void showFeed(final Activity activity, String adType, final String placementId, final FeedListener listener) {
        AdRequest request = request(placementId);
        // Uses the same guard as the splash: an id that is no number reports onFeedError, and
        // nothing is loaded.
        if (request == null) {
            if (listener != null) listener.onFeedError("bad placement " + placementId);
            return;
        }
        AdNativeManager.getInstance().createAdNative(activity, placementId).loadFeedAd(
                request, new TapAdNative.FeedAdListener() {
                    @Override
                    public void onFeedAdLoad(final TapFeedAd ad) {
                        // The render listener is set before ad.render below, so the render result
                        // cannot come back before something is listening for it.
                        ad.setExpressRenderListener(new TapFeedAd.ExpressRenderListener() {
                            @Override
                            public void onRenderSuccess(View view) {
                                // The express view is cast to TapFeedAdView, because its picture,
                                // video and button views are needed for the registration below.
                                TapFeedAdView feedView = (TapFeedAdView) view;
                                // The picture and video views go in one list and the button in
                                // another. Both click callbacks map to onFeedClick, so the game
                                // cannot tell a picture click from a button click.
                                ad.registerViewForInteraction(activity, feedView,
                                        Arrays.asList(feedView.getAdImageView(), feedView.getAdVideoView()),
                                        Collections.<View>singletonList(feedView.getBtnInteraction()),
                                        null, null, null, new TapFeedAd.AdInteractionListener() {
                                            @Override
                                            public void onAdClicked(View v, TapFeedAd ad) {
                                                if (listener != null) listener.onFeedClick(placementId);
                                            }

                                            @Override
                                            public void onAdCreativeClick(View v, TapFeedAd ad) {
                                                if (listener != null) listener.onFeedClick(placementId);
                                            }
                                        });
                                // The attach listener is added before onFeedRender is called. A
                                // game that adds the view to a showing layout inside onFeedRender
                                // therefore still gets onFeedShow.
                                view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                                    @Override
                                    public void onViewAttachedToWindow(View v) {
                                        // Removing itself on the first attach limits onFeedShow to
                                        // one call, even if the game moves the view and it
                                        // attaches again.
                                        v.removeOnAttachStateChangeListener(this);
                                        if (listener != null) listener.onFeedShow();
                                    }

                                    @Override
                                    public void onViewDetachedFromWindow(View v) {
                                    }
                                });
                                // Placing the view is left to the game; if the game never attaches
                                // it, onFeedShow never fires.
                                if (listener != null) listener.onFeedRender(view, placementId);
                            }

                            @Override
                            public void onRenderFail(View view, TapFeedAd ad, int code, String message) {
                                if (listener != null) listener.onFeedError(code + ":" + message);
                            }
                        });
                        // A FeedOption with its defaults is built on each call.
                        ad.render(activity, new FeedOption());
                    }

                    @Override
                    public void onError(int code, String message) {
                        // A failed load and a failed render both reach onFeedError in the form
                        // "code:message".
                        if (listener != null) listener.onFeedError(code + ":" + message);
                    }
                });
    }

    /**
     * Puts a video player, widthDp wide, into the container and returns it; it plays the video of
     * the placement's ad once that is loaded, again at each end with repeat. Its start, progress,
     * end and errors go to the listener, as do an ad without a video and a failed load.
     */
    public View createNativeView(String adType, final String placementId, Activity activity, ViewGroup container, boolean repeat,
                                 int widthDp, boolean isLandscape, final VideoListener listener) {
        AdRequest request = request(placementId);
        // For a non-numeric id no player is made or added: the listener gets onVideoError and the
        // method returns null.
        if (request == null) {
            if (listener != null) listener.onVideoError("bad placement " + placementId);
            return null;
        }
        // The player is built, added and returned before the ad loads; it stays empty until
        // bindFeedAd runs in the load callback.
        final VideoPlayerView player = new VideoPlayerView(activity);
        player.setRepeat(repeat);
        // With a null listener the player gets no video listener, and the load errors below are
        // dropped as well.
        if (listener != null) {
            player.setVideoAdListener(new TapFeedAd.VideoAdListener() {
                @Override
                public void onVideoStart() {
                    listener.onVideoStart();
                }

                @Override
                public void onVideoProgress(double progress) {
                    listener.onVideoProgress(progress);
                }

                @Override
                public void onVideoComplete() {
                    listener.onVideoComplete(placementId);
                }

                @Override
                public void onVideoError(String message) {
                    listener.onVideoError(message);
                }
            });
        }
        if (container != null) {
            // The width is converted from dp: for example, 300 dp at density 3.0 is 900 px. The
            // height wraps the content. With a null container the player is still returned, for
            // the caller to add.
            container.addView(player, ScreenUtils.dip2px(activity, widthDp), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        AdNativeManager.getInstance().createAdNative(activity, placementId).loadFeedAd(request, new TapAdNative.FeedAdListener() {
            @Override
            public void onFeedAdLoad(TapFeedAd ad) {
                // The cast to TapFeedAdImpl is what gives access to the ad's material info and its
                // video list.
                TapFeedAdImpl feed = (TapFeedAdImpl) ad;
                // An ad without a video reports onVideoError and leaves the player unbound, but
                // the player stays in the container.
                if (feed.getAdInfo().materialInfo.videoInfoList.isEmpty()) {
                    if (listener != null) listener.onVideoError("no video in the ad for " + placementId);
                    return;
                }
                player.bindFeedAd(feed);
            }

            @Override
            public void onError(int code, String message) {
                if (listener != null) listener.onVideoError(code + ":" + message);
            }
        });
        // The player is returned even when the load fails later, so a non-null result does not
        // mean a video will play.
        return player;
    }

    /** The placement's banner in the container; its show (it has loaded and starts), click, close and error go to the listener. */
    public View createStyledView(String adType, Activity activity, LengthUnit unit, String placementId, ViewGroup container,
                                 int screenWidth, int factor, boolean isFullscreen, final AdLoadListener listener) {
        // Hands the placement's banner, with this container, to the helper and returns the
        // helper's view. Unlike showBannerWithListener, it does not check setEnabled, and a null
        // listener passes a null callback instead of a wrapper that checks the listener.
        return banner(placementId).showAd(adType, placementId, activity, container, false, 0, false, listener == null ? null
                : new AdCallbacks.BannerCallback() {
            @Override
            public void onAdShow(int code) {
                listener.onAdLoaded();
                listener.onAdStart();
            }

            @Override
            public void onAdClicked() {
                listener.onAdClick();
            }

            @Override
            public void onAdClosed(String reason) {
                listener.onAdClose();
            }

            @Override
            public void onError(String message) {
                listener.onError(message);
            }
        });
    }
}
