/*
 * Wraps one ad record and presents it to the host as a feed ad: it exposes the ad's text and image
 * fields, turns host views into click targets, and can inflate one of several ready-made layouts
 * chosen by the ad's style string. Clicks are tracked, and then either open an installed app,
 * drive an app download through a DownloadPresenter, or go to AdClickHandler. Download events flow
 * from the presenter's listener to the host's TapAppDownloadListener. Install checks run on the io
 * scheduler, deliver on the main thread, and are collected in a disposable group. The container
 * passed to registerViewForInteraction becomes the key into a shared container-to-video-player
 * map, so the video controls have no effect until registration and getAdView have run. dispose()
 * cancels pending checks and releases the video player, callback holder and exposure tracker.
 */
package app.feed;

import ad.apkdownload.AdType;
import ad.apkdownload.ApkDownloadTask;
import ad.apkdownload.DownloadPresenter;

import video.VideoPlayerView;

import config.AdInfoHelper;
import config.PreferenceStore;

import callback.AdCallbackHolder;

import render.RenderConfig;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.ComplianceInfo;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapAppDownloadListener;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.feed.FeedOption;
import com.tapsdk.tapad.feed.TapFeedAdView;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ImageInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.functions.Consumer;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.schedulers.Schedulers;

import utils.ActivityUtils;
import ad.utils.ConsentManager;
import utils.FileRemover;
import utils.ListUtils;

import ad.click.AdClickHandler;

import exposure.TrackerManager;
import exposure.ViewExposureTracker;

/**
 * Internal implementation of Feed ad.
 */
public class TapFeedAdImpl implements TapFeedAd {
    /**
     * Passed as the third argument to adCallback.bind when views are registered; its unit is
     * decided by AdCallbackHolder.
     */
    public static final int DEFAULT_PRELOAD_DELAY = 30;

    public final AdInfo adInfo;
    public final RenderConfig renderConfig;
    /**
     * Map supplied by the creator, keyed by host container. getAdView fills it, and the video
     * control methods and dispose look up the entry for the current feedContainer.
     */
    public final Map<ViewGroup, VideoPlayerView> videoViews;

    public final View placeholderView;
    /**
     * Empty fallback list, so getImageInfoList returns a non-null list when the ad has no material
     * info.
     */
    public final List<ImageInfo> imageInfos = new ArrayList<>();

    //用来取消异步操作
    public AtomicBoolean registered = new AtomicBoolean(false);
    /**
     * Collects the subscriptions of the install checks started from the download callbacks, so
     * dispose() can cancel checks that are still pending.
     */
    public CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Held weakly, so a cleared referent makes getAdView return null and makes render(FeedOption)
     * take the null-activity failure path. The preload registration replaces it with the
     * container's context.
     */
    public WeakReference<Context> contextRef; //上下文环境
    /**
     * Replaced only when a non-null listener is registered, so a later registration with null
     * keeps the previous one.
     */
    public TapFeedAd.AdInteractionListener interactionListener;
    /**
     * Set through setDownloadListener, which ignores null. Every download callback checks it for
     * null before use.
     */
    public TapAppDownloadListener downloadListener;
    /**
     * Must be set before render is called with a non-null activity, because each layout branch
     * calls onRenderSuccess on it without a null check.
     */
    public TapFeedAd.ExpressRenderListener expressRenderListener;
    /**
     * Assigned at the end of view registration. Until then it is null, and lookups in videoViews
     * use null as the key.
     */
    public ViewGroup feedContainer;
    /**
     * Created in the constructor. The first registration with preload enabled replaces it, so any
     * code holding the old instance sees a presenter this object no longer drives.
     */
    public DownloadPresenter downloadController; //下载器

    /**
     * Holder that binds the container, unbinds it and releases on dispose. Preload registration
     * swaps in one built by adHolderFactory for the given activity.
     */
    public AdCallbackHolder<TapFeedAd> adCallback;
    public final FeedEventListener feedEventListener;
    public final NotificationSender notifier;
    public final AdHolderFactory adHolderFactory;
    /**
     * Starts at 0 and is overwritten at the end of the constructor with the ad's default open-web
     * mode.
     */
    public int openWebMode = 0;

    /**
     * Handles clicks and impressions that the host reports itself instead of through registered
     * views. Both methods do nothing unless the remote preference switch is non-zero.
     */
    public final AdClickPassiveListener passiveClickListener = new AdClickPassiveListener() {
        @Override
        public void adCreativePassiveClick() {

            // Read on every call, so a changed preference takes effect on the next click. An
            // absent value defaults to 0, which disables the handler.
            int passiveSwitch = PreferenceStore.getInstance()
                    .get("tapfeedad_passive_native_support_switch", Integer.class,
                            Integer.valueOf(0));
            if (passiveSwitch == 0) {
                return;
            }

            // The download and open flows below need an Activity and button interaction info, so
            // without either the click is dropped before any tracking happens.
            final Activity activity = ActivityUtils.getActivity(contextRef.get());
            if (activity == null || adInfo == null || adInfo.btnInteractionInfo == null) {
                return;
            }

            // Uses the tracker object with code 0 when one exists. Otherwise it dispatches the
            // click monitor URLs, passed through ListUtils.withActionType with 0, along with their
            // headers.
            if (adInfo.tapADTrackerObject != null) {
                adInfo.tapADTrackerObject.send(0, null);
            } else {
                TrackerManager.getInstance()
                        .dispatchEvents(ListUtils.withActionType(adInfo.clickMonitorUrls, 0),
                                null,
                                adInfo.getClickMonitorHeaderListWrapper()
                        );
            }
            // All decisions below use the info resolved through AdInfoHelper for this ad, not the
            // raw adInfo field.
            final AdInfoHelper infoHelper = AdInfoHelper.of(TapFeedAdImpl.this);
            final AdInfo realInfo = AdInfoHelper.resolveInfo(TapFeedAdImpl.this.getAdInfo(), infoHelper);

            // Interaction type 1 takes the app-download path. Any other type is handed to
            // AdClickHandler with false as its second argument.
            if (realInfo.btnInteractionInfo.interactionType == 1) {
                final DownloadPresenter.State state = downloadController.getState();
                // Opens the app instead of downloading it only when no download is in progress,
                // material info exists and the package is already installed. realInfo.appInfo
                // must be non-null here.
                if (state != DownloadPresenter.State.STARTED &&
                        realInfo.materialInfo != null &&
                        FileRemover.isInstalled(activity, realInfo.appInfo.packageName)) {
                    // onInstalled is reported whether or not the launch succeeds. A failed launch
                    // is only logged.
                    boolean appOpenSuccess =
                            FileRemover.launchApp(activity, realInfo.appInfo.packageName);
                    if (downloadListener != null) {
                        downloadListener.onInstalled();
                    }
                    if (!appOpenSuccess) {
                        TapADLogger.d("Feed广告 打开异常");
                    }
                } else {
                    // Floating-layer style 1 defers the whole decision to the floating dialog
                    // shown by feedEventListener, so no download action is issued on this click.
                    if (realInfo.btnInteractionInfo.floatingLayerStyle == 1) {
                        if (feedEventListener != null) {
                            feedEventListener.showFloatingDialog(TapFeedAdImpl.this);
                        }
                        return;
                    } else {
                        // Each click advances the presenter by state. STARTED cancels, DEFAULT and
                        // ERROR start a download when material exists, and any other state
                        // installs or retries. For example, a COMPLETE state with the cached APK
                        // still on disk reports onDownloadComplete and then issues InstallAction.
                        // If the file was deleted, it issues RetryAction instead.
                        switch (state) {
                            case STARTED:
                                downloadController
                                        .handleAction(new DownloadPresenter.CancelAction());
                                break;
                            case DEFAULT:
                            case ERROR:
                                if (realInfo.materialInfo != null) {
                                    downloadController
                                            .handleAction(new DownloadPresenter.StartAction(
                                                    realInfo));
                                }
                                break;
                            default:
                                File cacheFile =
                                        ApkDownloadTask.getCacheFile(activity, realInfo);
                                if (cacheFile.exists()) {
                                    if (downloadListener != null) {
                                        downloadListener.onDownloadComplete();
                                    }
                                    downloadController
                                            .handleAction(new DownloadPresenter.InstallAction(
                                                    realInfo));
                                } else {
                                    downloadController
                                            .handleAction(new DownloadPresenter.RetryAction(
                                                    realInfo));
                                }
                        }
                    }
                }
            } else {
                // Non-download interactions, for example opening a page, are resolved entirely by
                // AdClickHandler.
                AdClickHandler.handleClick(activity, false, realInfo, downloadController);
            }
        }

        // Reports an impression. An enabled tracker config handles it itself; otherwise the view
        // monitor URLs are dispatched with their headers. adInfo must be non-null here, since it
        // is dereferenced without a check.
        @Override
        public void adPassiveShow() {
            int passiveSwitch = PreferenceStore.getInstance()
                    .get("tapfeedad_passive_native_support_switch", Integer.class,
                            Integer.valueOf(0));
            if (passiveSwitch == 0) {
                return;
            }

            if (adInfo.tapADTrackerObject != null
                    && adInfo.tapADTrackerObject.state != null
                    && adInfo.tapADTrackerObject.state.monitorNewView) {
                adInfo.tapADTrackerObject.state.onPendingEvent(null);
            } else {
                TrackerManager.getInstance()
                        .dispatchEvents(adInfo.viewMonitorUrls,
                                null,
                                adInfo.getViewMonitorHeaderListWrapper()
                        );
            }
        }
    };

    /**
     * Read once when the object is created. Only the value 1 enables preload; the default 0 and
     * any other value leave it off.
     */
    public boolean preloadEnabled =
            PreferenceStore.getInstance().get("tapfeedad_preload_support_switch", Integer.class,
                    Integer.valueOf(0)) == 1;

    /**
     * Created per registration for the registered container, handed to new video players in
     * getAdView, and released in dispose().
     */
    public ViewExposureTracker exposureTracker = null;

    /**
     * Kept so that video players created later in getAdView and render receive the same listener.
     */
    public VideoAdListener videoAdListener = null;

    /**
     * adInfo must be non-null, because its default open-web mode is read at the end. The
     * placeholder view and download presenter are built from the context that the weak reference
     * holds at this moment.
     */
    public TapFeedAdImpl(
            AdInfo adInfo, WeakReference<Context> contextRef,
            AdCallbackHolder<TapFeedAd> adCallback, Map<ViewGroup, VideoPlayerView> videoViews,
            RenderConfig renderConfig, FeedEventListener feedEventListener,
            NotificationSender notifier, AdHolderFactory factory) {
        this.adInfo = adInfo;
        this.contextRef = contextRef;
        this.renderConfig = renderConfig;
        this.placeholderView = new View(contextRef.get());
        this.adCallback = adCallback;
        this.videoViews = videoViews;
        this.feedEventListener = feedEventListener;
        this.notifier = notifier;
        this.adHolderFactory = factory;

        // Bridges presenter events to the host listener. Progress and errors are forwarded,
        // completion triggers installation, and start and install events trigger an asynchronous
        // installed-package check.
        this.downloadController = new DownloadPresenter(contextRef.get(), new DownloadPresenter.DownloadListener() {

            @Override
            public void onProgress(int progress) {
                if (downloadListener != null) {
                    downloadListener.onUpdateDownloadProgress(progress);
                }
            }

            @Override
            public void onInstallFailed() {
                //nothing
            }

            @Override
            public void onInstalled() {
                // Confirms installation before reporting it. The host hears onInstalled only when
                // no download is running and the package is found.
                if (downloadListener != null && adInfo != null && adInfo.materialInfo != null) {
                    Disposable disposable = Observable.create(
                            new ObservableOnSubscribe<Boolean>() {
                                @Override
                                public void subscribe(ObservableEmitter<Boolean> e)
                                        throws Exception {
                                    // Evaluated when the io scheduler runs the subscription, so it
                                    // reflects the presenter's state at that moment, not at the
                                    // callback.
                                    final DownloadPresenter.State state = downloadController.getState();
                                    try {
                                        // A false result is emitted rather than an error when the
                                        // state is STARTED, so the host is not notified.
                                        e.onNext(state != DownloadPresenter.State.STARTED
                                                && FileRemover
                                                .isInstalled(TapFeedAdImpl.this.contextRef.get(),
                                                        adInfo.appInfo.packageName));
                                        e.onComplete();
                                    } catch (Exception e1) {
                                        e.onError(e1);
                                    }
                                }
                            }
                    )
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<Boolean>() {
                                // Runs on the main thread, so the host listener can touch views
                                // directly.
                                @Override
                                public void accept(Boolean result) throws Exception {
                                    if (result && downloadListener != null) {
                                        downloadListener.onInstalled();
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                // Errors from the check, such as an exception thrown while
                                // checking the package, are ignored and nothing is reported.
                                @Override
                                public void accept(Throwable t) throws Exception {

                                }
                            });
                    // Registered so that dispose() can cancel a check that has not finished yet.
                    disposables.add(disposable);
                }
            }

            @Override
            public void onStarted() {
                // onDownloadStart is sent first. The follow-up check reports onInstalled too if
                // the package is already installed, and unlike the onInstalled callback it does
                // not look at the download state.
                if (downloadListener != null) {
                    downloadListener.onDownloadStart();
                    Disposable disposable = Observable.create(
                            new ObservableOnSubscribe<Boolean>() {
                                @Override
                                public void subscribe(ObservableEmitter<Boolean> e)
                                        throws Exception {
                                    try {
                                        e.onNext(adInfo.materialInfo != null
                                                && FileRemover
                                                .isInstalled(TapFeedAdImpl.this.contextRef.get(),
                                                        adInfo.appInfo.packageName));
                                        e.onComplete();
                                    } catch (Exception e1) {
                                        e.onError(e1);
                                    }
                                }
                            }
                    )
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean result) throws Exception {
                                    if (result && downloadListener != null) {
                                        downloadListener.onInstalled();
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable t) throws Exception {

                                }
                            });
                    disposables.add(disposable);
                }
            }

            @Override
            public void onError() {
                // Only forwarded; the presenter's state is left for the next click to act on,
                // where ERROR restarts the download.
                if (downloadListener != null) {
                    downloadListener.onDownloadError();
                }
            }

            @Override
            public void onComplete() {
                // Installation is requested before the host hears onDownloadComplete, and it uses
                // the raw adInfo rather than any resolved info.
                downloadController.handleAction(new DownloadPresenter.InstallAction(adInfo));
                if (downloadListener != null) {
                    downloadListener.onDownloadComplete();
                }
            }
        });

        // Needs adInfo, which is why the constructor fails fast on a null ad.
        openWebMode = adInfo.getDefaultOpenWebMode();
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    public TapFeedAd.AdInteractionListener getInteractionListener() {
        return interactionListener;
    }

    public WeakReference<Context> getContextRef() {
        return contextRef;
    }

    public DownloadPresenter getDownloadController() {
        return downloadController;
    }

    public ViewGroup getFeedContainer() {
        return feedContainer;
    }

    public TapAppDownloadListener getDownloadListener() {
        return downloadListener;
    }

    /**
     * Reflects the switch captured at construction; changing the preference later does not affect
     * this instance.
     */
    public boolean isPreloadEnabled() {
        return preloadEnabled;
    }

    /**
     * feedEventListener must be non-null here; unlike the click paths, this call does not check
     * it.
     */
    @Override
    public void closeDownloadFloatingDialog() {
        feedEventListener.onFloatingDialogClosed(this);
    }

    /**
     * Acts only when a player exists for the registered container and the host has taken control
     * with setVideoPlaySelfController(true). Otherwise the player keeps managing its own volume.
     */
    @Override
    public void closeVideoVolume() {
        VideoPlayerView videoPlayerView = videoViews.get(feedContainer);
        if (videoPlayerView == null) {
            return;
        }
        if (!videoPlayerView.getInUserController()) {
            return;
        }
        videoPlayerView.closeVolume();
    }

    /**
     * Release order: pending install checks, then the video player, then the holder's unbind and
     * release, then the exposure tracker. Calling it twice skips the first step, because the group
     * reports itself disposed.
     */
    @Override
    public void dispose() {
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
        if (adCallback != null) {
            // Failures while releasing the player are swallowed, so the holder is still unbound
            // and released.
            try {
                VideoPlayerView videoPlayerView = videoViews.get(feedContainer);
                if (videoPlayerView != null) {
                    videoPlayerView.release();
                }
            } catch (Throwable e) {

            }
            adCallback.unbind(feedContainer);
            adCallback.release();
        }
        if (exposureTracker != null) {
            exposureTracker.release();
        }
    }

    /**
     * Identity is the ad's trackId. Two instances built for the same ad compare equal, and both
     * must have non-null adInfo and trackId.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TapFeedAdImpl)) {
            return false;
        }

        TapFeedAdImpl other = (TapFeedAdImpl) o;
        return other.adInfo.trackId.equals(adInfo.trackId);
    }

    @Override
    public AdClickPassiveListener getAdClickPassiveListener() {
        // Returns the same listener instance on every call, so hosts can cache it.
        return passiveClickListener;
    }

    /**
     * Returns null once the context is gone, and a bare View before registration. After
     * registration it returns the player cached for the container, creating one on first use, and
     * rebinds this ad on every call. For example, two calls after registering container C return
     * the same player, bound to this ad both times.
     */
    @Override
    public View getAdView() {
        if (contextRef.get() == null) {
            return null;
        }
        if (feedContainer == null) {
            return new View(contextRef.get());
        }
        VideoPlayerView videoPlayerView = videoViews.get(feedContainer);
        boolean reused = videoPlayerView != null;
        if (!reused) {
            //广告展现页面 由新实例化第一次展示 创建出跟视频广告加载相关的类并传入广告数据进行广告展示
            Activity activity = ActivityUtils.getActivity(contextRef.get());
            videoPlayerView = new VideoPlayerView(activity);
            videoPlayerView.setVideoAdListener(videoAdListener);
            videoPlayerView.setRenderConfig(renderConfig);

            // Storing the player under the container lets the volume, play and listener methods
            // find it, and lets a later call reuse it instead of building another.
            videoViews.put(feedContainer, videoPlayerView);
            // Passes whatever tracker the last registration created. If it is called before
            // registration, the value is null.
            videoPlayerView.setExposureHandler(exposureTracker);
        }
        // Rebinding on every call makes a reused player show this ad even if another ad was bound
        // to it before.
        videoPlayerView.bindFeedAd(this);
        return videoPlayerView;
    }

    @Override
    public String getApkSize() {
        // Returns an empty string when app info is missing or its size string fails
        // ConsentManager.isNotEmpty.
        if (adInfo.appInfo != null && ConsentManager.isNotEmpty(adInfo.appInfo.appSize)) {
            return adInfo.appInfo.appSize;
        }
        return "";
    }

    @Override
    public ComplianceInfo getComplianceInfo() {
        // Builds a new view of the ad on each call that reads fields lazily. The logo URL and app
        // name fall back to an empty string, while the other getters need appInfo to be non-null.
        return new ComplianceInfo() {
            @Override
            public String getAdLogIconUrl() {
                if (adInfo.logoInfo == null) {
                    return "";
                }
                if (adInfo.logoInfo.logoImage == null) {
                    return "";
                }
                return adInfo.logoInfo.logoImage.imageUrl;
            }

            @Override
            public String getAppName() {
                return adInfo.materialInfo != null ? adInfo.materialInfo.title : "";
            }

            @Override
            public String getAppVersion() {
                return adInfo.appInfo.appVersion;
            }

            @Override
            public String getDeveloperName() {
                return adInfo.appInfo.appDeveloper;
            }

            @Override
            public String getFunctionDescUrl() {
                return adInfo.appInfo.appDescUrl;
            }

            @Override
            public String getPermissionUrl() {
                return adInfo.appInfo.appPermissionsLink;
            }

            @Override
            public String getPrivacyUrl() {
                return adInfo.appInfo.appPrivacyPolicy;
            }
        };
    }

    @Override
    public String getDescription() {
        // Empty string when material info is missing. The same fallback applies to getTitle.
        return adInfo.materialInfo != null ? adInfo.materialInfo.description : "";
    }

    @Override
    public String getIconUrl() {
        // appInfo must be non-null. Only a missing icon image falls back to an empty string.
        return adInfo.appInfo.appIconImage != null ? adInfo.appInfo.appIconImage.imageUrl : "";
    }

    @Override
    public int getImageMode() {
        // Needs materialInfo, since it has no fallback, unlike the text getters.
        return adInfo.materialInfo.materialType;
    }

    @Override
    public List<ImageInfo> getImageInfoList() {
        return adInfo.materialInfo != null ? adInfo.materialInfo.imageInfoList : imageInfos;
    }

    @Override
    public int getInteractionType() {
        // Returns 0 when the ad or its button interaction info is missing. The passive and
        // creative click paths treat 1 as the download flow.
        return adInfo != null && adInfo.btnInteractionInfo != null
                ? adInfo.btnInteractionInfo.interactionType : 0;
    }

    @Override
    public Map<String, Object> getMediaExtraInfo() {
        return adInfo.mediaExtraInfoMap;
    }

    @Override
    public float getScore() {
        // appInfo must be non-null. There is no fallback score.
        return adInfo.appInfo.tapScore;
    }

    @Override
    public String getTitle() {
        return adInfo.materialInfo != null ? adInfo.materialInfo.title : "";
    }

    @Override
    public int hashCode() {
        // Hashes only trackId, which keeps it consistent with equals.
        return Objects.hash(adInfo.trackId);
    }

    @Override
    public void openVideoVolume() {
        // Same gating as closeVideoVolume: it needs a registered player and host control.
        VideoPlayerView videoPlayerView = videoViews.get(feedContainer);
        if (videoPlayerView == null) {
            return;
        }
        if (!videoPlayerView.getInUserController()) {
            return;
        }
        videoPlayerView.openVolume();
    }

    /**
     * With preload on, the first call rebuilds context, download presenter and callback holder
     * around the given activity and container. The compareAndSet on the registered flag makes
     * later calls skip that step. Every call then continues with the plain registration, and with
     * preload off the activity argument is not used.
     */
    @Override
    public void registerViewForInteraction(Activity activity, ViewGroup container,
                                           List<View> clickViews,
                                           List<View> creativeViews,
                                           List<View> infoViews,
                                           List<View> authorViews, List<View> feedBottomViews,
                                           AdInteractionListener listener) {
        if (preloadEnabled) {
            if (registered.compareAndSet(false, true)) {
                // container must be non-null here, because its context becomes the stored context
                // for all later lookups.
                contextRef = new WeakReference<>(container.getContext());
                // The new presenter starts fresh. Actions from then on go to it, not to the one
                // built in the constructor.
                downloadController = new DownloadPresenter(contextRef.get(),
                        new DownloadPresenter.DownloadListener() {
                            // The callbacks below mirror the constructor's listener, but they read
                            // the replaced contextRef and downloadController fields when they run.
                            @Override
                            public void onProgress(int progress) {
                                if (downloadListener != null) {
                                    downloadListener.onUpdateDownloadProgress(progress);
                                }
                            }

                            @Override
                            public void onInstallFailed() {
                                //nothing
                            }

                            @Override
                            public void onInstalled() {
                                if (downloadListener != null && adInfo != null
                                        && adInfo.materialInfo != null) {
                                    Disposable disposable = Observable.create(
                                            new ObservableOnSubscribe<Boolean>() {
                                                @Override
                                                public void subscribe(
                                                        ObservableEmitter<Boolean> e)
                                                        throws Exception {
                                                    // Reads the current downloadController field, which
                                                    // is the presenter just created here.
                                                    final DownloadPresenter.State state =
                                                            downloadController.getState();
                                                    try {
                                                        e.onNext(state != DownloadPresenter.State.STARTED
                                                                && FileRemover
                                                                .isInstalled(contextRef.get(),
                                                                        adInfo.appInfo.packageName));
                                                        // Completion follows the single emission, so each
                                                        // check delivers at most one result.
                                                        e.onComplete();
                                                    } catch (Exception e1) {
                                                        e.onError(e1);
                                                    }
                                                }
                                            }
                                    )
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Consumer<Boolean>() {
                                                @Override
                                                public void accept(Boolean result) throws Exception {
                                                    if (result && downloadListener != null) {
                                                        downloadListener.onInstalled();
                                                    }
                                                }
                                            }, new Consumer<Throwable>() {
                                                @Override
                                                public void accept(Throwable t) throws Exception {

                                                }
                                            });
                                    // Added to the same group as the constructor listener's
                                    // checks, so dispose() cancels both kinds.
                                    disposables.add(disposable);
                                }
                            }

                            @Override
                            public void onStarted() {
                                if (downloadListener != null) {
                                    downloadListener.onDownloadStart();
                                    Disposable disposable = Observable.create(
                                            new ObservableOnSubscribe<Boolean>() {
                                                @Override
                                                public void subscribe(ObservableEmitter<Boolean> e)
                                                        throws Exception {
                                                    try {
                                                        // As in the constructor's onStarted, this check
                                                        // ignores the download state.
                                                        e.onNext(adInfo.materialInfo != null
                                                                && FileRemover.isInstalled(
                                                                contextRef.get(),
                                                                adInfo.appInfo.packageName));
                                                        e.onComplete();
                                                    } catch (Exception e1) {
                                                        e.onError(e1);
                                                    }
                                                }
                                            }
                                    ).subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Consumer<Boolean>() {
                                                @Override
                                                public void accept(Boolean result) throws Exception {
                                                    if (result && downloadListener != null) {
                                                        downloadListener.onInstalled();
                                                    }
                                                }
                                            }, new Consumer<Throwable>() {
                                                @Override
                                                public void accept(Throwable t) throws Exception {

                                                }
                                            });
                                    // Kept for dispose(), like every other check.
                                    disposables.add(disposable);
                                }
                            }

                            @Override
                            public void onError() {
                                if (downloadListener != null) {
                                    downloadListener.onDownloadError();
                                }
                            }

                            @Override
                            public void onComplete() {
                                // Installation is requested before the host is told the download
                                // is complete.
                                downloadController
                                        .handleAction(new DownloadPresenter.InstallAction(adInfo));
                                if (downloadListener != null) {
                                    downloadListener.onDownloadComplete();
                                }
                            }
                        });
                // Replaces the holder passed at construction. The new holder is the one bound
                // below and released on dispose.
                adCallback = adHolderFactory.createAdHolder(activity);
            }
        }
        // Reached on every call, whether or not the preload step ran.
        registerViewForInteraction(container, clickViews, creativeViews, infoViews, authorViews,
                feedBottomViews,
                listener);
    }

    /**
     * Attaches click handling to each host view group, binds the callback holder to the container,
     * records the container, and creates a fresh exposure tracker for it. Calling it again
     * replaces the listeners on the same views and the stored container.
     */
    @Override
    public void registerViewForInteraction(ViewGroup container,
                                           List<View> clickViews,
                                           List<View> creativeViews,
                                           List<View> infoViews,
                                           List<View> authorViews, List<View> feedBottomViews,
                                           AdInteractionListener listener) {
        if (listener != null) {
            this.interactionListener = listener;
        }
        if (clickViews != null) {
            // General click targets: they track with code 3 or interaction events, then either
            // open the floating layer or go to AdClickHandler with true.
            for (final View clickView : clickViews) {
                clickView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Without view interaction info, nothing is tracked or handled, but the
                        // host's onAdClicked below still fires.
                        if (adInfo != null && adInfo.viewInteractionInfo != null) {
                            // Prefers the clicked view's own Activity and falls back to the stored
                            // context, so a view inflated elsewhere still resolves one.
                            Activity activity =
                                    ActivityUtils.getActivity(v.getContext());
                            if (activity == null) {
                                activity = ActivityUtils.getActivity(contextRef.get());
                            }
                            if (activity != null) {
                                if (adInfo.tapADTrackerObject != null) {
                                    adInfo.tapADTrackerObject
                                            .send(3, null);
                                } else {
                                    TrackerManager.getInstance()
                                            .trackInteractionEvents(adInfo.clickMonitorUrls,
                                                    adInfo.viewInteractionInfo,
                                                    adInfo.getClickMonitorHeaderListWrapper()
                                            );
                                }
                                // Interaction type 1 combined with floating style 1 shows the
                                // floating layer and returns early, so onAdClicked is not sent for
                                // that click. For example, with type 1 and style 0, the click is
                                // passed to AdClickHandler and the host is notified.
                                if (1 == adInfo.viewInteractionInfo.interactionType
                                        && 1 == adInfo.viewInteractionInfo.floatingLayerStyle) {
                                    feedEventListener.showFloatingLayer(TapFeedAdImpl.this, true);
                                    return;
                                } else {
                                    AdClickHandler.handleClick(activity, true,
                                            adInfo, downloadController);
                                }
                            }
                        }
                        // The listener captured in this call is used, not the interactionListener
                        // field.
                        if (listener != null) {
                            listener.onAdClicked(clickView, TapFeedAdImpl.this);
                        }
                    }
                });
            }
        }
        if (creativeViews != null) {
            // Creative views follow the same download flow as the passive click, but they use
            // adInfo directly. The host's onAdCreativeClick fires after any branch, including the
            // floating dialog.
            for (final View creativeView : creativeViews) {
                creativeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Activity activity = ActivityUtils.getActivity(v.getContext());
                        if (activity == null) {
                            activity = ActivityUtils.getActivity(contextRef.get());
                        }
                        if (activity != null) {
                            if (adInfo != null && adInfo.btnInteractionInfo != null) {
                                // Tracking happens before the action and always uses the click
                                // monitor URLs through ListUtils.copyOf. Unlike the general click
                                // targets, there is no tracker-object branch.
                                TrackerManager.getInstance()
                                        .dispatchEvents(ListUtils.copyOf(adInfo.clickMonitorUrls),
                                                null,
                                                adInfo.getClickMonitorHeaderListWrapper()
                                        );
                                if (adInfo.btnInteractionInfo.interactionType == 1) {
                                    final DownloadPresenter.State state = downloadController.getState();
                                    // Installed, not downloading and with material present: the
                                    // app is launched instead of downloaded.
                                    if (state != DownloadPresenter.State.STARTED &&
                                            adInfo.materialInfo != null &&
                                            FileRemover
                                                    .isInstalled(activity,
                                                            adInfo.appInfo.packageName)) {
                                        boolean appOpenSuccess = FileRemover
                                                .launchApp(activity, adInfo.appInfo.packageName);
                                        if (downloadListener != null) {
                                            downloadListener.onInstalled();
                                        }
                                        if (!appOpenSuccess) {
                                            TapADLogger.d("Feed广告 打开异常");
                                        }
                                    } else {
                                        // Style 1 shows the floating dialog, then falls through to
                                        // the host callback below.
                                        if (adInfo.btnInteractionInfo.floatingLayerStyle
                                                == 1) {
                                            if (feedEventListener != null) {
                                                feedEventListener
                                                        .showFloatingDialog(TapFeedAdImpl.this);
                                            }
                                        } else {
                                            // Same state rules as the passive click: STARTED
                                            // cancels, DEFAULT and ERROR start, and any other
                                            // state installs from the cache file or retries.
                                            switch (state) {
                                                case STARTED:
                                                    downloadController.handleAction(
                                                            new DownloadPresenter.CancelAction());
                                                    break;
                                                case DEFAULT:
                                                case ERROR:
                                                    if (adInfo.materialInfo != null) {
                                                        downloadController.handleAction(
                                                                new DownloadPresenter.StartAction(
                                                                        adInfo));
                                                    }
                                                    break;
                                                default:
                                                    File cacheFile =
                                                            ApkDownloadTask.getCacheFile(activity,
                                                                    adInfo);
                                                    if (cacheFile.exists()) {
                                                        if (downloadListener != null) {
                                                            downloadListener.onDownloadComplete();
                                                        }
                                                        downloadController.handleAction(
                                                                new DownloadPresenter
                                                                        .InstallAction(
                                                                        adInfo));
                                                    } else {
                                                        downloadController.handleAction(
                                                                new DownloadPresenter.RetryAction(
                                                                        adInfo));
                                                    }
                                            }
                                        }
                                    }
                                } else {
                                    // Non-download interaction types are passed to AdClickHandler
                                    // with false.
                                    AdClickHandler
                                            .handleClick(activity, false, adInfo, downloadController);
                                }
                            }
                        }
                        if (listener != null) {
                            listener.onAdCreativeClick(creativeView, TapFeedAdImpl.this);
                        }
                    }
                });
            }
        }
        if (infoViews != null) {
            // Each info view opens the app description URL through AdClickHandler, if an
            // Activity and app info are available.
            for (final View infoView : infoViews) {
                infoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity activity =
                                ActivityUtils.getActivity(v.getContext());
                        if (activity == null) {
                            activity = ActivityUtils.getActivity(contextRef.get());
                        }
                        if (activity != null && adInfo != null && adInfo.appInfo != null) {
                            AdClickHandler
                                    .openUrl(activity, adInfo.appInfo.appDescUrl, adInfo);
                        }
                    }
                });
            }
        }

        if (feedBottomViews != null) {
            // Bottom views open the app permissions link.
            for (final View feedBottomView : feedBottomViews) {
                feedBottomView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity activity =
                                ActivityUtils.getActivity(v.getContext());
                        if (activity == null) {
                            activity = ActivityUtils.getActivity(contextRef.get());
                        }
                        if (activity != null && adInfo != null && adInfo.appInfo != null) {
                            AdClickHandler.openUrl(activity,
                                    adInfo.appInfo.appPermissionsLink,
                                    adInfo);
                        }
                    }
                });
            }
        }

        if (authorViews != null) {
            // Author views open the privacy policy URL.
            for (final View authorView : authorViews) {
                authorView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity activity =
                                ActivityUtils.getActivity(v.getContext());
                        if (activity == null) {
                            activity = ActivityUtils.getActivity(contextRef.get());
                        }
                        if (activity != null && adInfo != null && adInfo.appInfo != null) {
                            AdClickHandler
                                    .openUrl(activity, adInfo.appInfo.appPrivacyPolicy,
                                            adInfo);
                        }
                    }
                });
            }
        }

        if (feedBottomViews != null) {
            // Sets the permissions-link handler on the bottom views again, replacing the
            // listener set a few lines above.
            for (final View feedBottomView : feedBottomViews) {
                feedBottomView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity activity =
                                ActivityUtils.getActivity(v.getContext());
                        if (activity == null) {
                            activity = ActivityUtils.getActivity(contextRef.get());
                        }
                        if (activity != null && adInfo != null && adInfo.appInfo != null) {
                            AdClickHandler.openUrl(activity,
                                    adInfo.appInfo.appPermissionsLink,
                                    adInfo);
                        }
                    }
                });
            }
        }

        // A null holder skips binding. The container is still recorded below.
        if (adCallback != null) {
            adCallback.bind(container, this, DEFAULT_PRELOAD_DELAY);
        }
        // From here on, the video control methods and getAdView use this container as their
        // key.
        feedContainer = container;

        if (feedContainer != null) {
            // A new tracker is created for every registration with a container. The tracker
            // from an earlier registration is left to its own lifecycle.
            exposureTracker = new ViewExposureTracker(feedContainer);
            // ads without a tracker object are still registered for exposure
            if (adInfo.tapADTrackerObject != null) {
                exposureTracker.onStateReady(adInfo.tapADTrackerObject.state);
            }
        }
    }

    /**
     * A null activity reports a parameter error through the render listener, if one is set.
     * Otherwise the ad's style string selects a layout, which is inflated, bound to this ad and
     * its listeners, and given its clickable views, and success is reported with the view.
     */
    @Override
    public void render(Activity activity, FeedOption feedOption) {
        if (activity == null) {
            if (expressRenderListener != null) {
                expressRenderListener.onRenderFail(null, TapFeedAdImpl.this,
                        ErrorCodeEnum.COMMON_PARAM_INTERERROR.getCode(),
                        "context 为空");
            }
            return;
        }

        // Collects the views that the chosen layout treats as ad click targets.
        ArrayList<View> clickableViews = new ArrayList<>();
        // Must be non-null, because a switch on a null String throws NullPointerException.
        String expressType = adInfo.getExpressFeedAdStyle();

        TapFeedAdView tapFeedAdView = null;
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        switch (expressType) {
            // Mini and float styles hide the volume icon and use the image and video views as
            // click targets.
            case "feed_mini_text_image_score":
                tapFeedAdView = (TapFeedAdView) layoutInflater
                        .inflate(R.layout.tapad_feed_ad_view_mini_text_image_score, null);
                tapFeedAdView.bindAd(TapFeedAdImpl.this, feedOption, expressRenderListener,
                        videoAdListener);
                // 将广告的点击事件传入给业务方
                clickableViews.add(tapFeedAdView.getAdImageView());
                clickableViews.add(tapFeedAdView.getAdVideoView());
                tapFeedAdView.setVolumeImageVisible(View.GONE);
                tapFeedAdView.setClickableViews(clickableViews);
                expressRenderListener.onRenderSuccess(tapFeedAdView);
                break;
            case "feed_mini_image_text_score":
                tapFeedAdView = (TapFeedAdView) layoutInflater
                        .inflate(R.layout.tapad_feed_ad_view_mini_image_text_score, null);
                tapFeedAdView.bindAd(TapFeedAdImpl.this, feedOption, expressRenderListener,
                        videoAdListener);
                // 将广告的点击事件传入给业务方
                clickableViews.add(tapFeedAdView.getAdImageView());
                clickableViews.add(tapFeedAdView.getAdVideoView());
                tapFeedAdView.setVolumeImageVisible(View.GONE);
                tapFeedAdView.setClickableViews(clickableViews);
                expressRenderListener.onRenderSuccess(tapFeedAdView);
                break;
            // Download styles register the interaction button and progress bar as click targets
            // and leave volume visibility to the layout.
            case "feed_text_image_download_1":
                tapFeedAdView = (TapFeedAdView) layoutInflater
                        .inflate(R.layout.tapad_feed_ad_view_text_image_download_first, null);
                tapFeedAdView.bindAd(TapFeedAdImpl.this, feedOption, expressRenderListener,
                        videoAdListener);

                clickableViews.add(tapFeedAdView.getBtnInteraction());
                clickableViews.add(tapFeedAdView.getProgressBar());
                tapFeedAdView.setClickableViews(clickableViews);
                expressRenderListener.onRenderSuccess(tapFeedAdView);

                break;
            case "feed_text_image_download_2":
                tapFeedAdView = (TapFeedAdView) layoutInflater
                        .inflate(R.layout.tapad_feed_ad_view_text_image_download_two, null);
                tapFeedAdView.bindAd(TapFeedAdImpl.this, feedOption, expressRenderListener,
                        videoAdListener);

                clickableViews.add(tapFeedAdView.getBtnInteraction());
                clickableViews.add(tapFeedAdView.getProgressBar());
                tapFeedAdView.setClickableViews(clickableViews);
                expressRenderListener.onRenderSuccess(tapFeedAdView);

                break;
            // Same pattern as the mini score styles, inflating the default mini image-text layout.
            case "feed_mini_image_text_default":
                tapFeedAdView = (TapFeedAdView) layoutInflater
                        .inflate(R.layout.tapad_feed_ad_view_mini_image_text_default, null);
                tapFeedAdView.bindAd(TapFeedAdImpl.this, feedOption, expressRenderListener,
                        videoAdListener);
                // 将广告的点击事件传入给业务方
                clickableViews.add(tapFeedAdView.getAdImageView());
                clickableViews.add(tapFeedAdView.getAdVideoView());
                tapFeedAdView.setVolumeImageVisible(View.GONE);
                tapFeedAdView.setClickableViews(clickableViews);
                expressRenderListener.onRenderSuccess(tapFeedAdView);
                break;
            // Float styles hide the volume icon like the mini styles.
            case "feed_text_float_default":
                tapFeedAdView = (TapFeedAdView) layoutInflater
                        .inflate(R.layout.tapad_feed_ad_view_text_float_default, null);
                tapFeedAdView.bindAd(TapFeedAdImpl.this, feedOption, expressRenderListener,
                        videoAdListener);

                clickableViews.add(tapFeedAdView.getAdImageView());
                clickableViews.add(tapFeedAdView.getAdVideoView());
                tapFeedAdView.setVolumeImageVisible(View.GONE);
                tapFeedAdView.setClickableViews(clickableViews);
                expressRenderListener.onRenderSuccess(tapFeedAdView);
                break;
            // The third download style, with the same button and progress-bar click targets.
            case "feed_image_text_download":
                tapFeedAdView = (TapFeedAdView) layoutInflater
                        .inflate(R.layout.tapad_feed_ad_view_image_text_download, null);
                tapFeedAdView.bindAd(TapFeedAdImpl.this, feedOption, expressRenderListener,
                        videoAdListener);
                clickableViews.add(tapFeedAdView.getBtnInteraction());
                clickableViews.add(tapFeedAdView.getProgressBar());
                tapFeedAdView.setClickableViews(clickableViews);
                expressRenderListener.onRenderSuccess(tapFeedAdView);
                break;
            // Full-size score and default styles keep the volume icon, because they make no
            // setVolumeImageVisible call.
            case "feed_text_image_score":
                tapFeedAdView = (TapFeedAdView) layoutInflater
                        .inflate(R.layout.tapad_feed_ad_view_text_image_score, null);
                tapFeedAdView.bindAd(TapFeedAdImpl.this, feedOption, expressRenderListener,
                        videoAdListener);
                // 将广告的点击事件传入给业务方
                clickableViews.add(tapFeedAdView.getAdImageView());
                clickableViews.add(tapFeedAdView.getAdVideoView());
                tapFeedAdView.setClickableViews(clickableViews);
                expressRenderListener.onRenderSuccess(tapFeedAdView);
                break;
            case "feed_mini_text_image_default":
                tapFeedAdView = (TapFeedAdView) layoutInflater
                        .inflate(R.layout.tapad_feed_ad_view_mini_text_image_default, null);
                tapFeedAdView.bindAd(TapFeedAdImpl.this, feedOption, expressRenderListener,
                        videoAdListener);
                // 将广告的点击事件传入给业务方
                clickableViews.add(tapFeedAdView.getAdImageView());
                clickableViews.add(tapFeedAdView.getAdVideoView());
                tapFeedAdView.setVolumeImageVisible(View.GONE);
                tapFeedAdView.setClickableViews(clickableViews);
                expressRenderListener.onRenderSuccess(tapFeedAdView);
                break;
            // Float-only style: image and video click targets, with the volume icon hidden.
            case "feed_text_float_only":
                tapFeedAdView = (TapFeedAdView) layoutInflater
                        .inflate(R.layout.tapad_feed_ad_view_text_float_only, null);
                tapFeedAdView.bindAd(TapFeedAdImpl.this, feedOption, expressRenderListener,
                        videoAdListener);

                clickableViews.add(tapFeedAdView.getAdImageView());
                clickableViews.add(tapFeedAdView.getAdVideoView());
                tapFeedAdView.setVolumeImageVisible(View.GONE);
                tapFeedAdView.setClickableViews(clickableViews);
                expressRenderListener.onRenderSuccess(tapFeedAdView);
                break;
            // Full-size image-text score layout. The volume icon is left as inflated.
            case "feed_image_text_score":
                tapFeedAdView = (TapFeedAdView) layoutInflater
                        .inflate(R.layout.tapad_feed_ad_view_image_text_score, null);
                tapFeedAdView.bindAd(TapFeedAdImpl.this, feedOption, expressRenderListener,
                        videoAdListener);
                clickableViews.add(tapFeedAdView.getAdImageView());
                clickableViews.add(tapFeedAdView.getAdVideoView());
                tapFeedAdView.setClickableViews(clickableViews);
                expressRenderListener.onRenderSuccess(tapFeedAdView);
                break;
            case "feed_text_float_score":
                tapFeedAdView = (TapFeedAdView) layoutInflater
                        .inflate(R.layout.tapad_feed_ad_view_text_float_score, null);
                tapFeedAdView.bindAd(TapFeedAdImpl.this, feedOption, expressRenderListener,
                        videoAdListener);

                clickableViews.add(tapFeedAdView.getAdImageView());
                clickableViews.add(tapFeedAdView.getAdVideoView());
                tapFeedAdView.setVolumeImageVisible(View.GONE);
                tapFeedAdView.setClickableViews(clickableViews);
                expressRenderListener.onRenderSuccess(tapFeedAdView);
                break;
            case "feed_image_text_default":
                tapFeedAdView = (TapFeedAdView) layoutInflater
                        .inflate(R.layout.tapad_feed_ad_view_image_text_default, null);
                tapFeedAdView.bindAd(TapFeedAdImpl.this, feedOption, expressRenderListener,
                        videoAdListener);
                clickableViews.add(tapFeedAdView.getAdImageView());
                clickableViews.add(tapFeedAdView.getAdVideoView());
                tapFeedAdView.setClickableViews(clickableViews);
                expressRenderListener.onRenderSuccess(tapFeedAdView);
                break;
            // Any unrecognised style string falls back to the default text-image layout, so render
            // reports success even for unknown styles.
            default:
                tapFeedAdView = (TapFeedAdView) layoutInflater
                        .inflate(R.layout.tapad_feed_ad_view_text_image_default, null);
                tapFeedAdView.bindAd(TapFeedAdImpl.this, feedOption, expressRenderListener,
                        videoAdListener);

                clickableViews.add(tapFeedAdView.getAdImageView());
                clickableViews.add(tapFeedAdView.getAdVideoView());
                tapFeedAdView.setClickableViews(clickableViews);
                expressRenderListener.onRenderSuccess(tapFeedAdView);
                break;
        }
    }

    @Override
    public void render(FeedOption feedOption) {
        // Uses the stored context. If it has been cleared or has no Activity, the call ends in the
        // null-activity failure callback.
        render(ActivityUtils.getActivity(contextRef.get()), feedOption);
    }

    @Override
    public void sendLossNotification(Map<String, Object> extraInfoMap) {
        // A null notifier silently skips the loss report; the same applies to wins below.
        if (notifier != null) {
            notifier.sendNotification(AdType.NativeFeedAd, false, adInfo, extraInfoMap);
        }
    }

    @Override
    public void sendWinNotification(Map<String, Object> extraInfoMap) {
        if (notifier != null) {
            notifier.sendNotification(AdType.NativeFeedAd, true, adInfo, extraInfoMap);
        }
    }

    /**
     * Ignores null, so an existing listener cannot be removed this way. It replays the presenter's
     * current state at once, with installed taking priority over any state. For example, a
     * download in STARTED at progress 40 produces onDownloadStart, then
     * onUpdateDownloadProgress(40). A state outside the five checked here produces no callback.
     */
    @Override
    public void setDownloadListener(TapAppDownloadListener downloadListener) {
        if (downloadListener == null) {
            return;
        }
        this.downloadListener = downloadListener;
        final DownloadPresenter.State state = downloadController.getState();
        if (downloadController.isInstalled()) {
            this.downloadListener.onInstalled();
        } else if (state.equals(DownloadPresenter.State.DEFAULT)) {
            this.downloadListener.onIdle();
        } else if (state.equals(DownloadPresenter.State.ERROR)) {
            this.downloadListener.onDownloadError();
        } else if (state.equals(DownloadPresenter.State.STARTED)) {
            this.downloadListener.onDownloadStart();
            int progress = downloadController.getProgress();
            this.downloadListener.onUpdateDownloadProgress(progress);
        } else if (state.equals(DownloadPresenter.State.COMPLETE)) {
            this.downloadListener.onDownloadComplete();
        }
    }

    @Override
    public void setExpressRenderListener(ExpressRenderListener expressRenderListener) {
        this.expressRenderListener = expressRenderListener;
    }

    /**
     * Stored for players created later, and also applied to the player already registered for the
     * current container, if any.
     */
    @Override
    public void setVideoAdListener(VideoAdListener videoAdListener) {
        this.videoAdListener = videoAdListener;
        VideoPlayerView videoPlayerView = videoViews.get(feedContainer);
        if (videoPlayerView == null) {
            return;
        }
        videoPlayerView.setVideoAdListener(videoAdListener);
    }

    /**
     * Switches the current player between self-managed and host-managed. The volume and play
     * methods act only while host control is on.
     */
    @Override
    public void setVideoPlaySelfController(boolean selfController) {
        VideoPlayerView videoPlayerView = videoViews.get(feedContainer);
        if (videoPlayerView == null) {
            return;
        }
        videoPlayerView.setInUserController(selfController);
    }

    @Override
    public void setVolumeVisible(boolean visible) {
        VideoPlayerView videoPlayerView = videoViews.get(feedContainer);
        if (videoPlayerView == null) {
            return;
        }
        if (!videoPlayerView.getInUserController()) {
            return;
        }
        videoPlayerView.setVolumeVisible(visible);
    }

    /**
     * Clears the forbidden-play flag before playing, so the player can start again after
     * stopVideoPlay.
     */
    @Override
    public void startVideoPlay() {
        VideoPlayerView videoPlayerView = videoViews.get(feedContainer);
        if (videoPlayerView == null) {
            return;
        }
        if (!videoPlayerView.getInUserController()) {
            return;
        }
        videoPlayerView.setForbiddenPlay(false);
        videoPlayerView.play();
    }

    @Override
    public void stopVideoPlay() {
        VideoPlayerView videoPlayerView = videoViews.get(feedContainer);
        if (videoPlayerView == null) {
            return;
        }
        if (!videoPlayerView.getInUserController()) {
            return;
        }
        // Setting the flag before pausing keeps the player from resuming on its own while the host
        // has it stopped.
        videoPlayerView.setForbiddenPlay(true);
        videoPlayerView.pause();
    }

    /**
     * Supplies the callback holder used by the preload branch of registration, built for the
     * Activity passed there.
     */
    public interface AdHolderFactory {

        AdCallbackHolder<TapFeedAd> createAdHolder(Activity activity);
    }

    /**
     * Receives win and loss reports tagged as native feed ads, with isWin true for wins.
     */
    public interface NotificationSender {

        void sendNotification(AdType type, boolean isWin,
                              AdInfo adInfo, Map<String, Object> extraInfoMap);
    }

    /**
     * Hosts the floating UI: the layer is opened from general click targets with isOpen true, the
     * dialog from creative and passive download clicks, and the close call comes from
     * closeDownloadFloatingDialog.
     */
    public interface FeedEventListener {

        void showFloatingLayer(TapFeedAd tapFeedAd, boolean isOpen);

        void showFloatingDialog(TapFeedAd tapFeedAd);

        void onFloatingDialogClosed(TapFeedAd tapFeedAd);
    }

}
