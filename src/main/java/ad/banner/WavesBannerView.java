/*
 * A wave-styled banner ad view: it inflates its own layout, shows an AdInfo's icon, title,
 * description, logo label and app disclosure links, and sends clicks to tracking, AdClickHandler
 * or an APK download flow. bindAd has to run before the view is attached, because it stores the ad
 * and listener and creates the DownloadPresenter that the other methods read. On attach,
 * onAttachedToWindow sizes the layout for the ad's orientation, reports the impression and calls
 * onAdShow. Download callbacks and button clicks share one mapping from presenter state plus an
 * installed-package check, which updateInteractionButton uses for display and
 * handleInteractionClick uses for the action. A single ValueAnimator moves the icon up and down
 * across attach and detach.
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
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapBannerAd;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import exposure.TrackerManager;

import ad.utils.ConsentManager;
import utils.FileRemover;
import utils.InteractionChecker;
import utils.ListUtils;

import ad.click.AdClickHandler;

public class WavesBannerView extends RelativeLayout {
    public TextView descriptionText;
    public AdInfo adInfo;
    public ImageView appIconView;
    public TextView titleText;
    /**
     * Because inflate is given this view as root, it returns this banner itself, so listeners set
     * on contentRoot cover the whole banner.
     */
    public View contentRoot;
    /**
     * Created once in bindAd and reused on later binds; handleInteractionClick and the cancel
     * listener depend on it being set.
     */
    public DownloadPresenter downloadController;
    public ProgressBar downloadProgressBar;
    public Button interactionButton;
    public ImageView closeImageView;
    public ImageView adLogIcon;
    public View adHotView;
    public TextView adLogText;
    public View adComponentInfo;
    public TextView permissionText;
    public TextView supplierText;
    public TextView privacyVersionText;
    public TextView describeText;
    public TextView privacyText;
    public View waveContent;
    public View waveBody;
    public View adContentView;
    /**
     * Stored by bindAd so that handleInteractionClick and onAttachedToWindow can fire callbacks
     * outside the listeners that bindAd sets up.
     */
    public TapBannerAd.BannerInteractionListener bannerListener;
    /**
     * Floor for the shown download progress: onProgress ignores rates of 10 or less, and the
     * STARTED display shows at least 10, so a presenter progress of 4 is drawn as 10.
     */
    public final int progressThreshold = 10;
    /**
     * The update listener reads getAnimatedFraction, which is the interpolated fraction, not the
     * -1..1 animated value, so these endpoints do not set the offset.
     */
    public ValueAnimator waveAnimator = ValueAnimator.ofFloat(-1.0f, 1.0f);
    /**
     * Set by a cancel, so the end that follows it does not start the loop again; a start clears
     * it.
     */
    private boolean waveCancelled;

    /**
     * Every constructor ends in initViews, so each way of creating the view inflates the layout
     * and starts the icon animation before any ad is bound.
     */
    public WavesBannerView(Context context) {
        super(context);
        initViews();
    }

    public WavesBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public WavesBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public WavesBannerView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initViews();
    }

    /**
     * 根据广告方向，封装样式
     */
    public final void applyOrientationLayout() {
        // The app info component is shown only for orientation 1; every other orientation value
        // hides it and takes the smaller sizes in the else branch.
        adComponentInfo.setVisibility(adInfo.renderStyles.orientation != 1 ? View.GONE : View.VISIBLE);
        // Replaces the default GIF loaded in initViews with the ad's own wave GIF in the same
        // ImageView.
        Glide.with(getContext()).asGif().load(adInfo.getBannerWaveGif()).centerCrop().into((ImageView) contentRoot.findViewById(R.id.wave_gif));
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Sizes are given in dp and turned into pixels by applyDimension; at density 2.0, for
        // example, 81 dp becomes 162 px. The fields are changed in place with no requestLayout
        // call, so they take effect on the layout pass that follows attaching.
        boolean isBannerH = adInfo.renderStyles.orientation == 1;
        if (isBannerH) {
            //高度
            waveBody.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 81, getResources().getDisplayMetrics());
            //波基础高度
            waveContent.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 113, metrics);
            //图标宽高
            ViewGroup.LayoutParams mIconParams = appIconView.getLayoutParams();
            // Icon is 56 dp square for orientation 1 and 48 dp square otherwise.
            mIconParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
            mIconParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
            //文字
            ViewGroup.MarginLayoutParams mAdContentViewLayoutParams = (ViewGroup.MarginLayoutParams) adContentView.getLayoutParams();
            // Margins keep the title and description clear of the icon on the left and the button
            // on the right: 92 and 150 dp here, 88 and 110 dp in the other branch.
            mAdContentViewLayoutParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 92, metrics);
            mAdContentViewLayoutParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, metrics);
            mAdContentViewLayoutParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, metrics);
            //按钮
            ViewGroup.LayoutParams mInteractionButtonLayoutParams = interactionButton.getLayoutParams();
            mInteractionButtonLayoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 114, metrics);
            mInteractionButtonLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, metrics);

            // This is the same LayoutParams object as mInteractionButtonLayoutParams, cast so
            // margins can be set; the cast needs the parent's params to be MarginLayoutParams.
            ViewGroup.MarginLayoutParams buttonMargins = (ViewGroup.MarginLayoutParams) interactionButton.getLayoutParams();
            buttonMargins.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics);
            buttonMargins.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, metrics);
            interactionButton.setBackgroundResource(R.drawable.tapad_banner_btn_background_landscape);

            //进度条
            ViewGroup.LayoutParams mDownloadProgressBarLayoutParams = downloadProgressBar.getLayoutParams();
            // The progress bar gets the same size and margins as the button, since the two swap
            // places in updateInteractionButton.
            mDownloadProgressBarLayoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 114, metrics);
            mDownloadProgressBarLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, metrics);

            ViewGroup.MarginLayoutParams progressBarMargins = (ViewGroup.MarginLayoutParams) downloadProgressBar.getLayoutParams();
            progressBarMargins.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics);
            progressBarMargins.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, metrics);
            // Padding of 16 by 13 dp here, against 9 by 11 dp in the other branch, insets the
            // bar's drawn track inside the button-sized frame.
            downloadProgressBar.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metrics), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, metrics),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metrics), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, metrics));

        } else {
            //高度
            waveBody.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, metrics);
            //波基础高度
            waveContent.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, metrics);
            //图标宽高
            ViewGroup.LayoutParams mIconParams = appIconView.getLayoutParams();
            // Smaller layout for any orientation other than 1: a 68 dp body over a 100 dp wave
            // base.
            mIconParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, metrics);
            mIconParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, metrics);
            //文字
            ViewGroup.MarginLayoutParams mAdContentViewLayoutParams = (ViewGroup.MarginLayoutParams) adContentView.getLayoutParams();
            mAdContentViewLayoutParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 88, metrics);
            mAdContentViewLayoutParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, metrics);
            mAdContentViewLayoutParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, metrics);
            //按钮
            ViewGroup.LayoutParams mInteractionButtonLayoutParams = interactionButton.getLayoutParams();
            mInteractionButtonLayoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, metrics);
            mInteractionButtonLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, metrics);

            ViewGroup.MarginLayoutParams buttonMargins = (ViewGroup.MarginLayoutParams) interactionButton.getLayoutParams();
            buttonMargins.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics);
            buttonMargins.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metrics);

            interactionButton.setBackgroundResource(R.drawable.tapad_banner_btn_background);

            //进度条
            ViewGroup.LayoutParams mDownloadProgressBarLayoutParams = downloadProgressBar.getLayoutParams();
            mDownloadProgressBarLayoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, metrics);
            mDownloadProgressBarLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, metrics);

            ViewGroup.MarginLayoutParams progressBarMargins = (ViewGroup.MarginLayoutParams) downloadProgressBar.getLayoutParams();
            progressBarMargins.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics);
            progressBarMargins.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metrics);
            downloadProgressBar.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, metrics), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, metrics),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, metrics), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, metrics));
        }
        // Gives the progress bar the same background drawable as the button in each orientation,
        // so switching between the two keeps the same frame.
        downloadProgressBar.setBackgroundResource(isBannerH ? R.drawable.tapad_banner_btn_background_landscape : R.drawable.tapad_banner_btn_background);
    }

    public final void initViews() {
        // Inflating with this view as root adds the layout as children of the banner; each
        // findViewById below then searches those children.
        contentRoot = RelativeLayout.inflate(getContext(), R.layout.tapad_banner_waves, this);
        appIconView = contentRoot.findViewById(R.id.app_icon_view);
        interactionButton = contentRoot.findViewById(R.id.interaction_button);
        titleText = contentRoot.findViewById(R.id.title_text_view);
        descriptionText = contentRoot.findViewById(R.id.description_text_View);
        downloadProgressBar = contentRoot.findViewById(R.id.download_progressbar);
        closeImageView = contentRoot.findViewById(R.id.close_image_view);
        adLogIcon = contentRoot.findViewById(R.id.ad_log_icon);
        adLogText = contentRoot.findViewById(R.id.ad_log_text);
        adHotView = contentRoot.findViewById(R.id.ad_hot_view);
        adComponentInfo = contentRoot.findViewById(R.id.ad_component_info);
        privacyVersionText = contentRoot.findViewById(R.id.app_privacy_version_text);
        supplierText = contentRoot.findViewById(R.id.app_supplier_text);
        describeText = contentRoot.findViewById(R.id.app_describe_text);
        privacyText = contentRoot.findViewById(R.id.app_privacy_text);
        permissionText = contentRoot.findViewById(R.id.app_permission_text);
        waveBody = contentRoot.findViewById(R.id.banner_wave_body);
        waveContent = contentRoot.findViewById(R.id.banner_wave_content);
        adContentView = contentRoot.findViewById(R.id.ad_content_view);
        // Default wave GIF shown until applyOrientationLayout loads the ad's own.
        Glide.with(getContext()).asGif().load("https://assets.example/ui-styles/banner_waves_landscape.gif").centerCrop().into((ImageView) contentRoot.findViewById(R.id.wave_gif));
        // Captured once, so every frame offsets the icon from its translation at inflate time
        // rather than adding to the previous frame.
        final float startY = appIconView.getTranslationY();
        waveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Frames that arrive while the view is off the window leave the icon where it is.
                if (!isAttachedToWindow()) {
                    return;
                }
                float fraction = animation.getAnimatedFraction();
                // With CycleInterpolator(1) the fraction follows sin(2πt) over 3000 ms: at 750 ms
                // it is 1, moving the icon 15 px down; at 2250 ms it is -1, moving it 15 px up; it
                // is 0 at the start, midpoint and end.
                appIconView.setTranslationY(startY + 15 * fraction);
            }
        });
        waveAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                waveCancelled = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Starting again from the end callback makes the single 3000 ms cycle loop, until
                // a cancel.
                if (!waveCancelled) {
                    waveAnimator.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                waveCancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // One cycle per run means each 3000 ms run returns the icon to startY.
        waveAnimator.setInterpolator(new CycleInterpolator(1.0f));
        waveAnimator.setDuration(3000);
        waveAnimator.start();
    }

    /**
     * 从父容器移除自己
     */
    public final void removeFromParent() {
        // Removal happens only when the view has a parent, which is assumed to be a ViewGroup.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /**
     * 处理交互按钮的点击
     */
    public final void handleInteractionClick(Activity activity, int actionOnClick) {
        // With no bound ad there is nothing to track or act on, so the click is ignored.
        if (adInfo == null) {
            return;
        }
        // track
        if (adInfo.tapADTrackerObject != null) {
            // actionOnClick tags the click event: 0 comes from the interaction button and 1 from the
            // hot view. Without a tracker object, the click monitor URLs are sent tagged with the
            // same value.
            adInfo.tapADTrackerObject.send(actionOnClick, null);
        } else {
            TrackerManager.getInstance().dispatchEvents(ListUtils.withActionType(adInfo.clickMonitorUrls, actionOnClick), null, adInfo.getClickMonitorHeaderListWrapper());
        }
        // Only interactionType 1 uses the download flow; any other type goes to AdClickHandler as
        // a non-content click and returns before onDownloadClick.
        if (adInfo.btnInteractionInfo.interactionType != 1) {
            AdClickHandler.handleClick(activity, false, adInfo, downloadController);
            return;
        }
        // Reads downloadController without a null check, so bindAd must have created it before
        // this is reached.
        DownloadPresenter.State curState = downloadController.getState();
        // An installed package is launched unless a download is in progress; this is the same test
        // that makes updateInteractionButton show the open label.
        if (curState != DownloadPresenter.State.STARTED && FileRemover.isInstalled(activity, adInfo.appInfo.packageName)) {
            // open
            if (!FileRemover.launchApp(activity, adInfo.appInfo.packageName)) {
                TapADLogger.d("WavesBannerView 打开异常");
            }
        } else {
            // DEFAULT and ERROR both start a fresh download, so a failed download restarts from
            // scratch on the next tap.
            if (curState == DownloadPresenter.State.DEFAULT || curState == DownloadPresenter.State.ERROR) {
                // This runs while the state is still DEFAULT or ERROR, so the button keeps its
                // download label until a presenter callback refreshes it.
                updateInteractionButton();
                downloadController.handleAction(new DownloadPresenter.StartAction(adInfo));
            } else if (curState == DownloadPresenter.State.STARTED) {
                // no-op
                return;
            } else {
                // For any state other than DEFAULT, ERROR and STARTED, installing needs the cached
                // APK; if the file is gone, a retry is issued instead.
                if (ApkDownloadTask.getCacheFile(this.getContext(), adInfo).exists()) {
                    downloadController.handleAction(new DownloadPresenter.InstallAction(adInfo));
                } else {
                    // cache missing
                    downloadController.handleAction(new DownloadPresenter.RetryAction(adInfo));
                }
            }
        }

        // Reached only in the download path and not for STARTED, which returns early, so a tap
        // during a download fires no callback.
        if (bannerListener != null) {
            bannerListener.onDownloadClick();
        }
    }

    /**
     * 初始化布局状态
     * 日志显示的状态
     * 关闭
     * 交互按钮
     * 标题和描述信息
     */
    public void bindAd(final Activity activity, final AdInfo info, final TapBannerAd.BannerInteractionListener listener) {
        // A null ad is ignored, and the earlier binding, if any, stays in place.
        if (info == null) {
            return;
        }
        this.adInfo = info;
        this.bannerListener = listener;

        // The presenter is kept across rebinds, so download state carries over when a new ad is
        // bound.
        if (downloadController == null) {
            createDownloadController();
        }

        //draw UI
        Glide.with(activity.getApplicationContext()).load(info.appInfo.appIconImage.imageUrl).into(appIconView);
        titleText.setText(info.materialInfo.title);
        descriptionText.setText(info.materialInfo.description);

        updateInteractionButton();

        //点击
        contentRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Content clicks do nothing, tracking included, when the ad has no view
                // interaction info.
                if (info.viewInteractionInfo == null) {
                    return;
                }
                if (info.tapADTrackerObject != null) {
                    // Event type 3 marks a content click, next to 0 and 1 from
                    // handleInteractionClick.
                    info.tapADTrackerObject.send(3, null);
                } else {
                    TrackerManager.getInstance().trackInteractionEvents(info.clickMonitorUrls, info.viewInteractionInfo, info.getClickMonitorHeaderListWrapper());
                }
                // The true flag marks this as a content click, unlike the false flag in
                // handleInteractionClick.
                AdClickHandler.handleClick(activity, true, info, downloadController);
                if (listener != null) {
                    listener.onAdClick();
                }
            }
        });

        //取消
        downloadProgressBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the visible progress bar cancels the running download.
                if (downloadController != null) {
                    downloadController.handleAction(new DownloadPresenter.CancelAction());
                }
            }
        });

        //交互按钮事件
        interactionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Action type 0 marks a click on the interaction button.
                handleInteractionClick(activity, 0);
            }
        });

        //关闭
        closeImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removal detaches the view if it is on a window, which runs onDetachedFromWindow,
                // and onAdClose fires afterwards.
                removeFromParent();
                if (listener != null) {
                    listener.onAdClose();
                }
            }
        });

        //广告Icon
        adLogIcon.setVisibility(info.logoInfo.logoStatus == 1 ? View.VISIBLE : View.GONE);
        //广告文本
        String text = getResources().getString(R.string.tapad_str_ads);
        // A custom logo label is used only with 1 to 4 characters: a 4-character label is shown,
        // while an empty, null or 5-character one falls back to the default string.
        if (info.logoInfo.logoTitle != null && info.logoInfo.logoTitle.length() > 0 && info.logoInfo.logoTitle.length() < 5) {
            text = info.logoInfo.logoTitle;
        }
        adLogText.setText(text);

        // The hot view's visibility depends on InteractionChecker; its clicks run the same
        // download flow as the button, but tagged with 1.
        adHotView.setVisibility(InteractionChecker.isAdHotVisible(info.btnInteractionInfo) ? View.VISIBLE : View.GONE);
        adHotView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                handleInteractionClick(activity, 1);
            }
        });

        //版本号
        if (info.appInfo.appVersion != null && info.appInfo.appVersion.length() > 0) {
            // Set only for a non-empty version; otherwise the text keeps whatever the layout or an
            // earlier binding left.
            String privacyVersionString = String.format(getResources().getString(R.string.tapad_ad_version_title), info.appInfo.appVersion);
            privacyVersionText.setText(privacyVersionString);
        }

        //供应商
        if (info.appInfo.appDeveloper != null && info.appInfo.appDeveloper.length() > 0) {
            // Same rule as the version text: an empty or null developer leaves the text unchanged.
            supplierText.setText(info.appInfo.appDeveloper);
        }

        //app描述
        describeText.setVisibility(TextUtils.isEmpty(info.appInfo.appDescUrl) ? View.GONE : View.VISIBLE);
        // The listener is set even when the link is empty, but the view is then gone and cannot be
        // tapped; the privacy and permission texts below do the same.
        describeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AdClickHandler.openUrl(activity, info.appInfo.appDescUrl, info);
            }
        });

        //隐私协议
        privacyText.setVisibility(TextUtils.isEmpty(info.appInfo.appPrivacyPolicy) ? View.GONE : View.VISIBLE);
        privacyText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AdClickHandler.openUrl(activity, info.appInfo.appPrivacyPolicy, info);
            }
        });

        // Hidden when the permissions link is null or empty.
        permissionText.setVisibility(TextUtils.isEmpty(info.appInfo.appPermissionsLink) ? View.GONE : View.VISIBLE);
        permissionText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AdClickHandler.openUrl(activity, info.appInfo.appPermissionsLink, info);
            }
        });
    }

    public final void createDownloadController() {
        // Each presenter callback re-runs updateInteractionButton so the button or progress bar
        // follows the download state.
        downloadController = new DownloadPresenter(getContext(), new DownloadPresenter.DownloadListener() {
            @Override
            public void onError() {
                TapADLogger.d("downloadError");
                updateInteractionButton();
            }

            @Override
            public void onInstalled() {
                TapADLogger.d("install success");
                updateInteractionButton();
            }

            @Override
            public void onProgress(int rate) {
                TapADLogger.d("updateDownloadProgress:" + rate);
                // Rates of 10 or less are ignored, so the bar never drops below the floor set when
                // the download starts.
                if (rate > progressThreshold) {
                    downloadProgressBar.setProgress(rate);
                }
            }

            @Override
            public void onInstallFailed() {
                TapADLogger.d("install fail");
                updateInteractionButton();
            }

            @Override
            public void onStarted() {
                updateInteractionButton();
            }

            @Override
            public void onComplete() {
                updateInteractionButton();
                // A finished download goes straight to install, using the ad stored in the field
                // at the time of completion.
                downloadController.handleAction(new DownloadPresenter.InstallAction(adInfo));
            }
        });
    }

    /**
     * 根据下载状态更新交互按钮显示状态
     */
    public final void updateInteractionButton() {
        // Both the ad and the presenter must be present; before bindAd either may be missing, and
        // then the button keeps its layout text.
        if (adInfo == null) {
            return;
        }
        if (downloadController == null) {
            return;
        }
        // Non-download ads only change the label, to btnName or the default open text, and leave
        // the button and bar visibility as they are.
        if (adInfo.btnInteractionInfo.interactionType != 1) {
            if (adInfo.btnName != null && adInfo.btnName.length() > 0) {
                interactionButton.setText(adInfo.btnName);
            } else {
                interactionButton.setText(R.string.tapad_banner_open);
            }
            return;
        }
        // The order of tests matters: an installed package wins over any state except STARTED, so
        // a running download keeps its progress bar even if the app is installed.
        DownloadPresenter.State curState = downloadController.getState();
        //异常，已安装，查看是否存在包名，在显示打开
        if (curState != DownloadPresenter.State.STARTED && FileRemover.isInstalled(this.getContext(), adInfo.appInfo.packageName)) {
            // Open label: the bar is hidden and the button shown.
            interactionButton.setText(R.string.tapad_banner_open);
            downloadProgressBar.setVisibility(View.GONE);
            interactionButton.setVisibility(View.VISIBLE);
        } else {
            // Read before the branches, but used only in the STARTED case.
            int progress = downloadController.getProgress();
            if (curState == DownloadPresenter.State.DEFAULT || curState == DownloadPresenter.State.ERROR) {
                interactionButton.setVisibility(View.VISIBLE);
                downloadProgressBar.setVisibility(View.GONE);
                // 是否显示apk大小
                if (adInfo.appInfo.apkSize > 0 && ConsentManager.isNotEmpty(adInfo.appInfo.appSize)) {
                    // The size label is used only when apkSize is positive and appSize passes
                    // ConsentManager.isNotEmpty; otherwise the plain download label is shown.
                    interactionButton.setText(String.format(getContext().getString(R.string.tapad_banner_download_with_size), adInfo.appInfo.appSize));
                } else {
                    interactionButton.setText(R.string.tapad_banner_download);
                }
            } else {
                if (curState == DownloadPresenter.State.STARTED) {
                    // Clamped to progressThreshold, so a progress of 3 shows as 10 and a progress
                    // of 40 as 40.
                    downloadProgressBar.setProgress(Math.max(progress, progressThreshold));
                    downloadProgressBar.setVisibility(View.VISIBLE);
                    interactionButton.setVisibility(View.GONE);
                } else {
                    // Any other state not tested above shows the install label.
                    interactionButton.setVisibility(View.VISIBLE);
                    downloadProgressBar.setVisibility(View.GONE);
                    interactionButton.setText(R.string.tapad_banner_install);
                }
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        // Layout sizing, impression tracking and onAdShow all need a bound ad, so bindAd has to
        // come before the view is attached; without one only the framework's own attach runs.
        if (adInfo == null) {
            super.onAttachedToWindow();
            return;
        }
        // Runs before super.onAttachedToWindow so the changed LayoutParams are in place before the
        // first layout.
        applyOrientationLayout();
        super.onAttachedToWindow();
        // When the tracker state watches new views, the pending event is fired through it;
        // otherwise the view monitor URLs are sent. This runs on each attach, so re-attaching
        // reports again.
        if (adInfo.tapADTrackerObject != null && adInfo.tapADTrackerObject.state != null && adInfo.tapADTrackerObject.state.monitorNewView) {
            adInfo.tapADTrackerObject.state.onPendingEvent(null);
        } else {
            TrackerManager.getInstance().dispatchEvents(adInfo.viewMonitorUrls, null, adInfo.getViewMonitorHeaderListWrapper());
        }
        if (bannerListener != null) {
            bannerListener.onAdShow();
        }
        // Calling start restarts the loop from the beginning when the view is attached again.
        waveAnimator.start();
    }

    @Override
    public void onDetachedFromWindow() {
        TapADLogger.d("banner onDetachedFromWindow");
        super.onDetachedFromWindow();
        if (downloadController != null) {
            // Release is sent to the presenter, but the field keeps the same instance, so a later
            // bindAd reuses it.
            downloadController.handleAction(new ReleaseAction());
        }
        // Cancels the icon animation; the update listener also ignores any frame that arrives
        // while the view is detached.
        waveAnimator.cancel();
    }

}
