/*
 * A banner that shows one ad as a train: it slides in from the right edge after being attached,
 * then its two doors slide open. bindAd fills the views from an AdInfo and wires each tap to click
 * tracking plus a landing page, a compliance link, or a download, install or open step run through
 * a DownloadPresenter. The shared fields adInfo, downloadManager and interactionListener tie the
 * parts together, and updateInteractionState redraws the button area from the presenter state and
 * whether the package is installed. bindAd must run before the view is attached, because
 * onAttachedToWindow skips the animation, the exposure tracking and onAdShow while adInfo is null.
 */
package ad.banner;

import ad.apkdownload.ApkDownloadTask;
import ad.apkdownload.DownloadPresenter;
import ad.apkdownload.ReleaseAction;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ad.click.AdClickHandler;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapBannerAd;
import com.tapsdk.tapad.internal.ui.views.banner.TrainProgressBar;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import exposure.AdTrackEntry;
import exposure.TrackerManager;

import java.io.File;

import utils.FileRemover;
import utils.InteractionChecker;
import utils.ListUtils;

/**
 * 列车广告
 */
public class TrainBannerView extends RelativeLayout {

    /**
     * Set from inflate with this view as the root, so it refers to the banner itself, and its
     * click listener covers taps that no child consumes.
     */
    public View rootView;
    
    // view
    public View bannerBodyView;
    public ImageView trainEnterView; // 引导 图片
    public View closeView; // 关闭 图片
    public ImageView leftDoorView; // 左门 图片
    public ImageView rightDoorView; // 右门 图片
    /**
     * Receives two gif loads: a fixed one in initViews, then the ad's own gif in bindAd, which
     * replaces it when Glide loads into the same view.
     */
    public ImageView interactionRotateView;

    /**
     * Shown only while the presenter state is STARTED; updateInteractionState hides it in every
     * other state.
     */
    public View progressContentView;
    /**
     * Updated by onProgress in 5% steps. Tapping it cancels the download.
     */
    public TrainProgressBar progressBar;

    // 内容体
    public View interactionBodyView; // 交互 背景 图层
    public ImageView appIconView; // icon 图片
    public TextView titleView; // title 标题
    public TextView descriptionView; // 描述
    public ImageView adLogIconView; // 广告标识 图片
    public TextView adLogTextView; // 广告标识 文本
    public View adHotView; // 广告按钮
    // 广告合规信息
    public View adInfoView;  // 三级跳容器
    public TextView privacyVersionView; // 版本号
    public TextView supplierView; // 开发
    public TextView describeView; // 描述
    public TextView privacyView; // 隐私政策
    public TextView permissionView; // 权限信息

    // 交互
    public TextView interactionTitleView;
    public TextView interactionDescView;

    // 数据
    public AdInfo adInfo;
    /**
     * Created once, by the first bindAd. Later binds reuse it with whatever state it already
     * holds. Released on each detach.
     */
    public DownloadPresenter downloadManager;
    /**
     * Read by the close handler in initViews. The click listeners built in bindAd use the captured
     * parameter instead, which holds the same value.
     */
    public TapBannerAd.BannerInteractionListener interactionListener;

    /**
     * Every constructor calls initViews, so all view fields are looked up before any other method
     * can run.
     */
    public TrainBannerView(Context context) {
        super(context);
        initViews();
    }

    public TrainBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TrainBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public TrainBannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * Expects adInfo and its renderStyles to be set. Only style 1 shows the compliance container.
     */
    public final void updateAdInfoVisibility() {
        // 三级跳
        adInfoView.setVisibility(adInfo.renderStyles.style == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * actionOnClick is 0 from the interaction body and 1 from the hot button. It is sent to the
     * tracker entry, or used to filter the click monitor URLs. interactionType 1 selects the
     * download flow; any other type opens the landing page with the flag false, unlike the
     * whole-banner click, which passes true.
     */
    public final void handleDownloadClick(Activity hostActivity, int actionOnClick) {
        if (adInfo == null) {
            return;
        }
        // A tracker entry on the ad takes precedence. Without one, only the monitor URLs matching
        // this action type are dispatched.
        AdTrackEntry adTrackEntry = adInfo.tapADTrackerObject;
        if (adTrackEntry != null) {
            adTrackEntry.send(actionOnClick, null);
        } else {
            TrackerManager.getInstance().dispatchEvents(
                    ListUtils.withActionType(adInfo.clickMonitorUrls, actionOnClick),
                    null,
                    adInfo.getClickMonitorHeaderListWrapper());
        }
        if (adInfo.btnInteractionInfo.interactionType != 1) {
            // 跳转
            AdClickHandler.handleClick(hostActivity, false, adInfo, downloadManager);
        } else {
            DownloadPresenter.State state = downloadManager.getState();
            // STARTED is checked first, so an installed app is launched only when no download is
            // running. Otherwise the state decides: DEFAULT or ERROR starts a download, STARTED
            // does nothing, and any other state installs the cached APK or retries.
            if (state != DownloadPresenter.State.STARTED && FileRemover.isInstalled(hostActivity, adInfo.appInfo.packageName)) {
                boolean result = FileRemover.launchApp(hostActivity, adInfo.appInfo.packageName);
                if (!result) {
                    TapADLogger.d("WavesBannerView 打开异常");
                }
            } else {
                if (state == DownloadPresenter.State.DEFAULT || state == DownloadPresenter.State.ERROR) {
                    // Runs before StartAction, so it still sees the old state and shows the
                    // download title; onStarted refreshes the view again once the download begins.
                    updateInteractionState();
                    downloadManager.handleAction(new DownloadPresenter.StartAction(adInfo));
                } else if (state == DownloadPresenter.State.STARTED) {
                    // Returns before the listener call, so taps during a running download don't
                    // report onDownloadClick.
                    return;
                } else {
                    // Whether the cached APK exists decides between installing it and downloading
                    // it again.
                    File cacheFile = ApkDownloadTask.getCacheFile(getContext(), adInfo);
                    if (cacheFile.exists()) {
                        downloadManager.handleAction(new DownloadPresenter.InstallAction(adInfo));
                    } else {
                        downloadManager.handleAction(new DownloadPresenter.RetryAction(adInfo));
                    }
                }
            }
            // Reached after a launch, a start, an install or a retry, but not on the STARTED early
            // return.
            if (interactionListener != null) {
                interactionListener.onDownloadClick();
            }
        }
    }

    /**
     * Returns without changes for a null ad. The hostActivity is captured by the click listeners
     * below and used whenever they fire.
     */
    public void bindAd(Activity hostActivity, AdInfo adInfo, TapBannerAd.BannerInteractionListener bannerInteractionListener) {
        if (adInfo == null) {
            return;
        }
        this.adInfo = adInfo;
        this.interactionListener = bannerInteractionListener;
        // 下载管理
        if (downloadManager == null) {
            // Must come before updateInteractionState further down, which returns early while
            // downloadManager is null.
            initDownloadManager();
        }
        // 广告合规
        updateAdInfoVisibility();
        // 图标
        Glide.with(hostActivity.getApplicationContext()).load(adInfo.appInfo.appIconImage.imageUrl).into(appIconView);
        // 交互态 gif
        Glide.with(getContext()).asGif()
                .load(adInfo.getBannerTrainRotateGif())
                .into(interactionRotateView);
        // 标题
        titleView.setText(adInfo.materialInfo.title);
        // 描述
        descriptionView.setText(adInfo.materialInfo.description);
        // 交互态
        updateInteractionState();
        // 点击事件
        // 整个广告,需要跳转广告落地页
        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whole-banner taps are ignored when the ad has no view interaction info.
                if (adInfo.viewInteractionInfo == null) {
                    return;
                }
                AdTrackEntry adTrackEntry = adInfo.tapADTrackerObject;
                if (adTrackEntry != null) {
                    // Action 3 marks a whole-banner click. The fallback sends the interaction info
                    // with all click monitor URLs instead of filtering by type.
                    adTrackEntry.send(3, null);
                } else {
                    TrackerManager.getInstance().trackInteractionEvents(
                            adInfo.clickMonitorUrls,
                            adInfo.viewInteractionInfo,
                            adInfo.getClickMonitorHeaderListWrapper());
                }

                // true marks a click on the whole banner; the button path in handleDownloadClick
                // passes false.
                AdClickHandler.handleClick(hostActivity, true, adInfo, downloadManager);
                if (bannerInteractionListener != null) {
                    bannerInteractionListener.onAdClick();
                }
            }
        });
        // 下载控制
        progressBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadManager != null) {
                    // The bar is visible only during a running download, so this cancel is
                    // reachable only in that state.
                    downloadManager.handleAction(new DownloadPresenter.CancelAction());
                }
            }
        });
        // 下载控制
        interactionBodyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDownloadClick(hostActivity, 0);
            }
        });
        // 广告标识
        adLogIconView.setVisibility(adInfo.logoInfo.logoStatus == 1 ? VISIBLE : GONE);
        String title_ad = getResources().getString(R.string.tapad_str_ads);
        // A server label replaces the default only if it has 1 to 4 characters: a 2-character
        // label is used, while a 5-character one keeps the resource string.
        if (adInfo.logoInfo.logoTitle != null && adInfo.logoInfo.logoTitle.length() > 0 &&
                adInfo.logoInfo.logoTitle.length() < 5) {
            title_ad = adInfo.logoInfo.logoTitle;
        }
        adLogTextView.setText(title_ad);
        // 广告按钮
        adHotView.setVisibility(InteractionChecker.isAdHotVisible(adInfo.btnInteractionInfo) ? VISIBLE : GONE);
        adHotView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDownloadClick(hostActivity, 1);
            }
        });
        
        // 设置版本号信息
        if (adInfo.appInfo.appVersion != null && adInfo.appInfo.appVersion.length() > 0) {
            String appVersionTitle = String.format(getResources().getString(R.string.tapad_ad_version_title), adInfo.appInfo.appVersion);
            privacyVersionView.setText(appVersionTitle);
        }
        // 设置开发者
        if (adInfo.appInfo.appDeveloper != null && adInfo.appInfo.appDeveloper.length() > 0) {
            supplierView.setText(adInfo.appInfo.appDeveloper);
        }
        // 设置描述
        describeView.setVisibility(TextUtils.isEmpty(adInfo.appInfo.appDescUrl) ? GONE : VISIBLE);
        describeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AdClickHandler.openUrl(hostActivity, adInfo.appInfo.appDescUrl, adInfo);
            }
        });
        // 设置隐私
        privacyView.setVisibility(TextUtils.isEmpty(adInfo.appInfo.appPrivacyPolicy) ? GONE : VISIBLE);
        privacyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AdClickHandler.openUrl(hostActivity, adInfo.appInfo.appPrivacyPolicy, adInfo);
            }
        });
        // 设置权限
        permissionView.setVisibility(TextUtils.isEmpty(adInfo.appInfo.appPermissionsLink) ? GONE : VISIBLE);
        permissionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AdClickHandler.openUrl(hostActivity, adInfo.appInfo.appPermissionsLink, adInfo);
            }
        });
    }

    /**
     * 初始化广告下载监听
     */
    public final void initDownloadManager() {
        // Each download event leads back into updateInteractionState, so the button area follows
        // the presenter state.
        downloadManager = new DownloadPresenter(getContext(), new DownloadPresenter.DownloadListener() {
            @Override
            public void onStarted() {
                updateInteractionState();
            }

            @Override
            public void onProgress(int progress) {
                TapADLogger.d("updateDownloadProgress:" + progress);
                // 每 5% 刷新一次进度条
                if (progress % 5 == 0) {
                    progressBar.setProgress(progress);
                }
                // The title shows every reported value, including those the bar skips.
                interactionTitleView.setText(progress + "%");
            }

            @Override
            public void onError() {
                TapADLogger.d("downloadError");
                updateInteractionState();
            }

            @Override
            public void onInstalled() {
                TapADLogger.d("install success");
                updateInteractionState();
            }

            @Override
            public void onInstallFailed() {
                TapADLogger.d("install fail");
                updateInteractionState();
            }

            // Requests the install right away, so the user needn't tap again. downloadManager is
            // already assigned by the time this callback fires.
            @Override
            public void onComplete() {
                updateInteractionState();
                downloadManager.handleAction(new DownloadPresenter.InstallAction(adInfo));
            }
        });
    }

    /**
     * Inflates the layout into this view, so later code can reach every child through rootView.
     */
    public final void initViews() {
        rootView = inflate(getContext(), R.layout.tapad_banner_train, this);
        closeView = rootView.findViewById(R.id.close_image_view);
        trainEnterView = rootView.findViewById(R.id.train_body_enter_view);
        bannerBodyView = rootView.findViewById(R.id.banner_body_view);
        leftDoorView = rootView.findViewById(R.id.train_left_door);
        rightDoorView = rootView.findViewById(R.id.train_right_door);
        interactionRotateView = rootView.findViewById(R.id.interaction_rotate_view);
        progressBar = rootView.findViewById(R.id.download_progressbar);
        // interaction
        interactionBodyView = rootView.findViewById(R.id.interaction_body_content);
        appIconView = rootView.findViewById(R.id.app_icon_view);
        titleView = rootView.findViewById(R.id.title_text_view);
        descriptionView = rootView.findViewById(R.id.description_text_View);
        adLogIconView = rootView.findViewById(R.id.ad_log_icon);
        adLogTextView = rootView.findViewById(R.id.ad_log_text);
        adHotView = rootView.findViewById(R.id.ad_hot_view);
        progressContentView = rootView.findViewById(R.id.download_progressbar_content);
        // info
        adInfoView = rootView.findViewById(R.id.ad_component_info);
        privacyVersionView = rootView.findViewById(R.id.app_privacy_version_text);
        supplierView = rootView.findViewById(R.id.app_supplier_text);
        describeView = rootView.findViewById(R.id.app_describe_text);
        privacyView = rootView.findViewById(R.id.app_privacy_text);
        permissionView = rootView.findViewById(R.id.app_permission_text);
        // interaction
        interactionTitleView = rootView.findViewById(R.id.interaction_title);
        interactionDescView = rootView.findViewById(R.id.interaction_description);
        // 关闭
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing an attached banner leads to onDetachedFromWindow, which releases the
                // download manager before the listener hears onAdClose.
                removeFromParent();
                if (interactionListener != null) {
                    interactionListener.onAdClose();
                }
            }
        });
        // 引导 图片
        Glide.with(getContext()).asGif().load("https://static.example/adn_resources/adn-sdk-resources/ui-styles/banner_train_rotate.gif").into(interactionRotateView);
    }

    public final void openDoors() {
        // 34dp in pixels for this screen's density: at density 3.0 that is 102px. Over 500ms the
        // left door moves left and the right door moves right by that amount.
        final float openDis = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34, getResources().getDisplayMetrics());
        ValueAnimator openDoorAnimator = ValueAnimator.ofFloat(0, openDis);
        openDoorAnimator.setDuration(500);
        openDoorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                // Once detached, updates are skipped while the animator keeps running.
                if (!isAttachedToWindow()) {
                    return;
                }
                leftDoorView.setTranslationX(-1 * value);
                rightDoorView.setTranslationX(value);
            }
        });
        openDoorAnimator.start();
    }

    public final void removeFromParent() {
        if (getParent() != null) {
            ((ViewGroup)getParent()).removeView(this);
        }
    }

    /**
     * Both views were hidden by onAttachedToWindow, so alpha goes back to 1 here. The measured
     * width is read when this runs, so layout must have happened by then.
     */
    public final void playTrainAnimation() {
        trainEnterView.setAlpha(1);
        bannerBodyView.setAlpha(1);
        int start = getMeasuredWidth();
        float guideWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54, getResources().getDisplayMetrics());
        // With a width of 1080px and density 3.0, the guide travels from 1080 to -162 while the
        // body follows 162px behind it, ending at 0.
        ValueAnimator trainAnima = ValueAnimator.ofFloat(start, -1 * guideWidth);
        trainAnima.setDuration(1000);
        trainAnima.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                if (!isAttachedToWindow()) {
                    return;
                }
                trainEnterView.setTranslationX(value);
                bannerBodyView.setTranslationX(guideWidth + value);
            }
        });
        trainAnima.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The translations are reset even when the view is already detached. Only an
                // attached banner goes on to open its doors.
                trainEnterView.setTranslationX(0);
                bannerBodyView.setTranslationX(0);
                if (getParent() != null) {
                    getParent().requestLayout();
                }
                if (!isAttachedToWindow()) {
                    return;
                }
                openDoors();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        trainAnima.start();
    }

    /**
     * Acts only for interactionType 1. Other types keep the layout's texts, and the method returns
     * early while adInfo or downloadManager is null.
     */
    public final void updateInteractionState() {
        if (adInfo == null) {
            return;
        }
        if (downloadManager == null) {
            return;
        }
        if (adInfo.btnInteractionInfo.interactionType == 1) {
            interactionDescView.setText(R.string.tapad_banner_train_interaction_desc_download);
            // 安装逻辑
            DownloadPresenter.State state = downloadManager.getState();
            // A running download or a missing package shows download state. Otherwise the button
            // offers to open the app.
            if (state == DownloadPresenter.State.STARTED || !FileRemover.isInstalled(getContext(), adInfo.appInfo.packageName)) {
                // 下载
                int progress = downloadManager.getProgress();
                if (state == DownloadPresenter.State.DEFAULT || state == DownloadPresenter.State.ERROR) {
                    interactionTitleView.setText(R.string.tapad_banner_train_interaction_title_download);
                    progressContentView.setVisibility(GONE);
                } else if (state == DownloadPresenter.State.STARTED) {
                    // The title isn't set here; while STARTED it holds the last percentage from
                    // onProgress.
                    progressBar.setProgress(progress);
                    progressContentView.setVisibility(VISIBLE);
                } else {
                    // States other than DEFAULT, ERROR and STARTED, such as a finished download,
                    // offer to install.
                    interactionTitleView.setText(R.string.tapad_banner_train_interaction_title_install);
                    progressContentView.setVisibility(GONE);
                }
            } else {
                // 打开
                progressContentView.setVisibility(GONE);
                interactionTitleView.setText(R.string.tapad_banner_train_interaction_title_open);
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        TapADLogger.d("banner onDetachedFromWindow");
        super.onDetachedFromWindow();
        if (downloadManager != null) {
            downloadManager.handleAction(new ReleaseAction());
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (adInfo == null) {
            return;
        }
        trainEnterView.setAlpha(0);
        bannerBodyView.setAlpha(0);
        // The 300ms delay comes before playTrainAnimation, and the run is skipped if the view was
        // detached in the meantime.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAttachedToWindow()) {
                    return;
                }
                playTrainAnimation();
            }
        }, 300);
        // A tracker entry with monitorNewView set receives a pending event. Otherwise the view
        // monitor URLs are dispatched directly.
        if (adInfo.tapADTrackerObject != null && adInfo.tapADTrackerObject.state != null &&
                adInfo.tapADTrackerObject.state.monitorNewView) {
            AdTrackEntry adTrackEntry = adInfo.tapADTrackerObject;
            adTrackEntry.state.onPendingEvent(null);
        } else {
         	TrackerManager.getInstance().dispatchEvents(adInfo.viewMonitorUrls, null,
                    adInfo.getViewMonitorHeaderListWrapper());
        }
        if (interactionListener != null) {
            interactionListener.onAdShow();
        }
    }
}
