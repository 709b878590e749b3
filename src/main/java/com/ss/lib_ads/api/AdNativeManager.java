/*
 * Makes the TapAdNative the helpers load through: each load posts an ad request for the space to
 * the ad server (AdRequestClient's "TapAdSDK" client, path /ad/request) on a background thread and
 * answers on the main thread with the first ad of the reply, shown in a TrainBannerView (render
 * style 2: WavesBannerView); an interstitial shows that banner in a dialog, and for a reward space
 * also plays the ad's video through a VideoAdController, which reports the reward to the space's
 * RewardAdRegistry callback. A splash shows it in a dialog that AdCountdown closes after five
 * seconds. A feed ad is a TapFeedAdImpl whose exposure and click tracking run through an
 * AdTrackEntry built from the ad's monitor urls, each reported once.
 */
package com.ss.lib_ads.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapBannerAd;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.TapInterstitialAd;
import com.tapsdk.tapad.TapInterstitialAd.InterstitialAdInteractionListener;
import com.tapsdk.tapad.TapSplashAd;
import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.AdRequestMessage;
import com.tapsdk.tapad.model.entities.AdResponseMessage;
import com.tapsdk.tapad.model.entities.PayloadItem;
import com.tapsdk.tapad.internal.utils.TapADLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import ad.apkdownload.AdCountdown;
import ad.apkdownload.ReleaseAction;
import ad.apkdownload.RewardAdRegistry;
import ad.apkdownload.VideoAdController;
import ad.banner.TrainBannerView;
import ad.click.AdClickHandler;
import app.feed.TapFeedAdImpl;
import callback.AdCallbackHolder;
import exposure.AdTrackEntry;
import exposure.AdTrackState;
import exposure.TrackBundle;
import render.RenderConfig;
import utils.ActivityUtils;
import video.VideoPlayerView;
import ad.banner.WavesBannerView;
import core.AdRequestClient;
import net.error.ApiException;

/**
 * A single shared instance with no state of its own, so each TapAdNative it creates works
 * independently.
 */
public class AdNativeManager {
    private static final AdNativeManager INSTANCE = new AdNativeManager();

    public static AdNativeManager getInstance() {
        return INSTANCE;
    }

    /**
     * The spaceId argument is not used; each load reads the space from its AdRequest instead. The
     * context is kept for building views, and bannerView casts it to Activity.
     */
    public TapAdNative createAdNative(Context context, String spaceId) {
        return new Native(context);
    }

    interface AdResult {
        void onAd(AdInfo adInfo);
    }

    interface AdError {
        void onError(int code, String message);
    }

    /**
     * Picks the layout from the ad's render style: style 2 gets a WavesBannerView, and any other
     * style or missing render styles gets a TrainBannerView. The context must be an Activity, or
     * the cast throws ClassCastException.
     */
    static View bannerView(Context context, AdInfo adInfo, TapBannerAd.BannerInteractionListener listener) {
        Activity activity = (Activity) context;
        if (adInfo.renderStyles != null && adInfo.renderStyles.style == 2) {
            WavesBannerView view = new WavesBannerView(activity);
            view.bindAd(activity, adInfo, listener);
            return view;
        }
        TrainBannerView view = new TrainBannerView(activity);
        view.bindAd(activity, adInfo, listener);
        return view;
    }

    static class Native implements TapAdNative {
        private final Context context;
        private final Handler main = new Handler(Looper.getMainLooper());

        Native(Context context) {
            this.context = context;
        }

        /**
         * Each load runs on its own new thread, so concurrent loads share no request state. The
         * result or the error is always posted to the main looper, so listener callbacks run on
         * the UI thread.
         */
        void load(final AdRequest request, final AdResult result, final AdError error) {
            new Thread(() -> {
                AdRequestMessage.AdRequestBuilder builder = new AdRequestMessage.AdRequestBuilder();
                // A fresh random id for every request.
                builder.requestId = UUID.randomUUID().toString();
                AdRequestMessage.AdRequestItem item = new AdRequestMessage.AdRequestItem();
                // The request asks for a single item: the request's space.
                item.id = request.spaceId;
                builder.items.add(item);
                try {
                    AdResponseMessage.AdResponse response = AdRequestClient.getInstance().getClient("TapAdSDK")
                            .postProto("/ad/request", null, null, builder);
                    // A missing or empty reply becomes an ApiException with the unknown-error
                    // code, so it reaches the listener through the same path as a server error.
                    if (response == null || response.ads.isEmpty()) {
                        throw new ApiException(ErrorCodeEnum.COMMON_UNKOWN_ERROR.getCode(), "no ad", "");
                    }
                    // Only the first ad is used; any other ads in the reply are dropped.
                    AdInfo adInfo = response.ads.get(0);
                    main.post(() -> result.onAd(adInfo));
                } catch (ApiException e) {
                    main.post(() -> error.onError(e.statusCode, e.getMessage()));
                } catch (Exception e) {
                    // Any other failure is reported with the network-error code. String.valueOf
                    // turns a null message into "null".
                    main.post(() -> error.onError(ErrorCodeEnum.COMMON_NET_ERROR.getCode(), String.valueOf(e.getMessage())));
                }
            }).start();
        }

        @Override
        public void loadBannerAd(AdRequest request, final BannerAdListener listener) {
            // Each loader wraps the ad in its own type. The listener's onError serves as AdError
            // through a method reference, receiving (code, message).
            load(request, adInfo -> listener.onBannerAdLoad(new Banner(context, adInfo)), listener::onError);
        }

        @Override
        public void loadFeedAd(AdRequest request, final FeedAdListener listener) {
            load(request, adInfo -> listener.onFeedAdLoad(feedAd(context, adInfo)), listener::onError);
        }

        @Override
        public void loadInterstitialAd(AdRequest request, final InterstitialAdListener listener) {
            // The request is kept with the interstitial because the reward video controller is
            // built with it.
            load(request, adInfo -> listener.onInterstitialAdLoad(new Interstitial(request, adInfo)), listener::onError);
        }

        @Override
        public void loadSplashAd(AdRequest request, final SplashAdListener listener) {
            load(request, adInfo -> listener.onSplashAdLoad(new Splash(request, adInfo)), listener::onError);
        }
    }

    static TapFeedAd feedAd(Context context, AdInfo adInfo) {
        // A limit of one for pending, click and exposure events, so each of them is reported at
        // most once for this ad.
        AdResponseMessage.AdFrequency once = new AdResponseMessage.AdFrequency();
        once.pendingLimit = once.clickLimit = once.exposureLimit = 1;
        List<PayloadItem> headers = adInfo.getViewMonitorHeaderListWrapper();
        // The tracker is stored on the ad. The view monitor urls fill three of AdTrackState's url
        // lists, the click monitor urls go into the TrackBundle, and both use the view monitor
        // headers.
        adInfo.tapADTrackerObject = new AdTrackEntry(new AdTrackState(new AdResponseMessage.AdSettings(),
                adInfo.viewMonitorUrls, adInfo.viewMonitorUrls, adInfo.viewMonitorUrls, new ArrayList<String>(), once,
                new ArrayList<String>(), headers, false, 100), new TrackBundle(adInfo.clickMonitorUrls, headers));
        // the floating download layer and dialog: the click goes where it would without them
        TapFeedAdImpl.FeedEventListener floating = new TapFeedAdImpl.FeedEventListener() {
            @Override
            public void showFloatingLayer(TapFeedAd ad, boolean isOpen) {
                // The floating layer counts as a whole-view click, so AdClickHandler uses the ad's
                // view interaction info. The dialog uses the button interaction info.
                click((TapFeedAdImpl) ad, true);
            }

            @Override
            public void showFloatingDialog(TapFeedAd ad) {
                click((TapFeedAdImpl) ad, false);
            }

            void click(TapFeedAdImpl feed, boolean wholeView) {
                // The activity is taken from the feed's context reference. The feed's download
                // controller lets a download-type interaction start the download. If the activity
                // comes out null, handleClick returns without acting.
                AdClickHandler.handleClick(ActivityUtils.getActivity(feed.getContextRef().get()), wholeView, adInfo, feed.getDownloadController());
            }

            @Override
            public void onFloatingDialogClosed(TapFeedAd ad) {
            }
        };
        // The feed ad gets fresh, empty per-container holders and video map, a default render
        // config, a bid callback that only logs whether the ad won or lost with its track id, and
        // a factory that returns a new empty holder for each activity.
        return new TapFeedAdImpl(adInfo, new WeakReference<>(context), new AdCallbackHolder<TapFeedAd>(),
                new HashMap<ViewGroup, VideoPlayerView>(), new RenderConfig(), floating,
                (type, isWin, info, extra) -> TapADLogger.d(type + (isWin ? " won " : " lost ") + info.trackId),
                activity -> new AdCallbackHolder<TapFeedAd>());
    }

    /**
     * Serves as the banner view's interaction listener and forwards each event to the caller's
     * listener. Events that arrive before setBannerInteractionListener are dropped.
     */
    static class Banner implements TapBannerAd, TapBannerAd.BannerInteractionListener {
        private final Context context;
        private final AdInfo adInfo;
        private BannerInteractionListener listener;
        private View view;

        Banner(Context context, AdInfo adInfo) {
            this.context = context;
            this.adInfo = adInfo;
        }

        @Override
        public void setBannerInteractionListener(BannerInteractionListener listener) {
            this.listener = listener;
        }

        @Override
        public View getBannerView() {
            // Built on the first request and reused after that, so repeated calls return the same
            // view.
            if (view == null) {
                view = bannerView(context, adInfo, this);
            }
            return view;
        }

        @Override
        public void onAdShow() {
            if (listener != null) listener.onAdShow();
        }

        @Override
        public void onAdClose() {
            if (listener != null) listener.onAdClose();
        }

        @Override
        public void onAdClick() {
            if (listener != null) listener.onAdClick();
        }

        @Override
        public void onDownloadClick() {
            if (listener != null) listener.onDownloadClick();
        }
    }

    /**
     * Shows the banner view inside a plain Dialog. show sets dialog and, for a reward space,
     * video; dispose clears the dialog, and its dismiss stops the video.
     */
    static class Interstitial implements TapInterstitialAd {
        private final AdRequest request;
        private final AdInfo adInfo;
        private InterstitialAdInteractionListener listener;
        private Dialog dialog;
        private VideoAdController video;

        Interstitial(AdRequest request, AdInfo adInfo) {
            this.request = request;
            this.adInfo = adInfo;
        }

        /** A space with a reward callback plays the ad's video: its countdown verifies and grants the reward. */
        void playRewardVideo(Activity activity) {
            // Looked up by the ad's space id narrowed to int. When no callback is registered the
            // interstitial plays no video.
            final RewardAdRegistry.RewardAdCallback reward = RewardAdRegistry.getListener((int) adInfo.spaceId);
            if (reward == null) {
                return;
            }
            // An ad with no video gets an error reported to the reward callback, and nothing
            // plays.
            if (adInfo.materialInfo.videoInfoList.isEmpty()) {
                reward.onVideoError();
                return;
            }
            // The showing dialog is captured here because dispose sets the field to null while
            // ticks may still arrive.
            final Dialog shown = dialog;
            video = new VideoAdController(activity, new VideoAdController.VideoAdListener() {
                @Override
                public void onPlayStart() {
                }

                @Override
                public void onTick(long remainingMs) {
                    showLabels();
                }

                @Override
                public void onEndTick(long remainingMs) {
                    showLabels();
                }

                // On every tick and end tick, the controller's two countdown labels are joined
                // with a space and set as the dialog's title.
                void showLabels() {
                    Pair<String, String> labels = video.getCountdownLabels();
                    shown.setTitle(labels.first + " " + labels.second);
                }

                @Override
                public void onFinished() {
                }

                @Override
                public void onPlayEnd() {
                    // The end of playback is reported only as complete. The reward itself is
                    // granted through onReward, as verified, with zero amounts and empty names.
                    reward.onVideoComplete();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    reward.onVideoError();
                }

                @Override
                public void onReward() {
                    reward.onRewardVerify(true, 0, "", 0, "");
                }
            }, adInfo.materialInfo.videoInfoList.get(0).duration * 1000L, request, adInfo, new TapAdConfig());
            // PlayEvent starts playback. The controller was given the first video's duration times
            // 1000, so 30 becomes 30,000.
            video.onEvent(new VideoAdController.PlayEvent());
        }

        @Override
        public void setInteractionListener(InterstitialAdInteractionListener listener) {
            this.listener = listener;
        }

        @Override
        public void show(Activity activity) {
            try {
                // Each show builds a new dialog on the given activity.
                dialog = new Dialog(activity);
                dialog.setContentView(bannerView(activity, adInfo, new TapBannerAd.BannerInteractionListener() {
                    @Override
                    public void onAdShow() {
                        if (listener != null) listener.onAdShow();
                    }

                    @Override
                    public void onAdClose() {
                        // The banner's close disposes the ad, which dismisses the dialog and so
                        // reaches the dismiss listener below.
                        dispose();
                    }

                    @Override
                    public void onAdClick() {
                    }

                    @Override
                    public void onDownloadClick() {
                    }
                }));
                // Every close ends here, whether it comes from the banner's close, dispose or the
                // back key. The video is stopped and released before the listener hears onAdClose.
                dialog.setOnDismissListener(d -> {
                    if (video != null) {
                        video.onEvent(new VideoAdController.StopEvent());
                        video.onEvent(new ReleaseAction());
                    }
                    if (listener != null) listener.onAdClose();
                });
                dialog.show();
                // The video starts only after the dialog is showing, because its ticks write to
                // that dialog's title.
                playRewardVideo(activity);
            } catch (RuntimeException e) {
                if (listener != null) listener.onAdError();
            }
        }

        @Override
        public void dispose() {
            // Can be called more than once: only a showing dialog is dismissed, and the field is
            // cleared either way.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    /** The interstitial with AdCountdown's five seconds: the end closes it as time over, a close before is a skip. */
    static class Splash implements TapSplashAd {
        private final AdInfo adInfo;
        private final Interstitial ad;
        private SplashInteractionListener listener;
        /**
         * Marks a close caused by the countdown ending, so that close is not reported as a skip.
         */
        private boolean timeOver;
        /**
         * Created with the splash. It starts when the ad reports it is shown and is released on
         * every close.
         */
        private final AdCountdown countdown = new AdCountdown(new AdCountdown.CountdownListener() {
            @Override
            public void onTick(long remainingMillis) {
                if (listener != null) listener.onProgress(remainingMillis);
            }

            @Override
            public void onFinish() {
                // The flag is set before dispose, because dispose's dismiss leads to onAdClose,
                // which reads the flag to decide whether to report a skip.
                timeOver = true;
                if (listener != null) listener.onAdTimeOver();
                dispose();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // A countdown error reaches the listener as onAdError but does not close the ad.
                if (listener != null) listener.onAdError();
            }
        });

        Splash(AdRequest request, AdInfo adInfo) {
            this.adInfo = adInfo;
            // The splash reuses the interstitial, so a reward callback registered for the same
            // space would also play its video.
            this.ad = new Interstitial(request, adInfo);
        }

        @Override
        public void setSplashInteractionListener(SplashInteractionListener listener) {
            this.listener = listener;
        }

        @Override
        public void show(Activity activity) {
            // Replaces any listener on the interstitial, so the splash can tie its countdown to
            // the dialog's show and close.
            ad.setInteractionListener(new InterstitialAdInteractionListener() {
                @Override
                public void onAdShow() {
                    if (listener != null) listener.onAdShow();
                    // The countdown begins when the banner reports it is shown, not when the
                    // dialog opens.
                    countdown.handleAction(new AdCountdown.CountdownStartAction(adInfo));
                }

                @Override
                public void onAdClose() {
                    // Released on every close. onAdSkip follows only when the countdown has not
                    // finished, as on the back key or the banner's close.
                    countdown.handleAction(new ReleaseAction());
                    if (!timeOver && listener != null) listener.onAdSkip();
                }

                @Override
                public void onAdError() {
                    if (listener != null) listener.onAdError();
                }
            });
            ad.show(activity);
        }

        @Override
        public void dispose() {
            // Dismisses the interstitial's dialog, which leads back to the onAdClose handler
            // above.
            ad.dispose();
        }
    }
}
