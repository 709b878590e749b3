/*
 * Static hub that requests interstitial, rewarded-video and splash ads from AdService and forwards
 * rewarded-video outcomes to the one AdCallback registered through setAdCallback. Each request
 * posts its AdService call through Utils.runOnUiThread, and the shared listeners feed results back
 * into static state. interactionShowing and lastInteractionTime gate interstitials, videoPlaying
 * and videoRetryCount gate reward requests, and lastAdTip carries the latest request's tip into
 * every callback. All times are whole seconds from currentTimeSeconds, so intervals such as
 * interactionInterval are in seconds. init stores the context and the real screen size, which stay
 * at 100 until it runs.
 */
package app.ui;

import ads.manager.BannerListener;
import ads.manager.InteractionListener;
import ads.manager.SplashAdListener;
import app.ads.AdScheduler;
import app.autoplay.AdPreloader;
import app.autoplay.AutoPlayConfig;
import game.ad.callback.AdCallback;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.ess.game.R;
import com.ss.fire.utils.Utils;

public class AdManager {

    public static Context appContext;
    public static ProgressDialog loadingDialog;
    public static long appStartTime = 0;  // 游戏开始的时间
    public static long lastInteractionTime = 0;  // 插屏拉出的时间
    public static long rewardStartTime = 0;  // reward拉出的时间
    public static int screenWidth = 100;
    public static int rewardIndex;

    /**
     * Shows the shared spinner with msg, creating it on first use and reusing it afterwards, so a
     * later call only replaces the message. The back key can cancel it, and the reward listener's
     * onError and onAdClosed dismiss it.
     */
    public static void showLoading(String msg) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(Utils.getUnityActivity());
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置样式
        }
        loadingDialog.setMessage(msg); // 设置内容
        loadingDialog.setCancelable(true);// 设置可以通过返回键取消
        loadingDialog.show(); // 进度框
    }

    public static void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

    }

    public static void init(Context activity) {
        appContext = activity;
        //游戏开始的时间 以秒为单位
        appStartTime = currentTimeSeconds();

        //屏幕宽 px
        WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        // getRealMetrics reports the full physical display, including areas taken by system bars,
        // unlike the Display.getMetrics used in DeviceInfo.
        wm.getDefaultDisplay().getRealMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        AdManager.screenHeight = outMetrics.heightPixels;

        rewardIndex = 0;
    }

    public static int screenHeight = 100;

    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Single listener shared by all reward callbacks; every call site checks for null, so with no
     * callback set the results are dropped.
     */
    public static AdCallback adCallback;

    public static void setAdCallback(AdCallback callback) {
        AdManager.adCallback = callback;
    }

    /**
     * Integer division truncates, so 1999 ms gives 1 s; every timestamp and interval compared in
     * this class uses this unit.
     */
    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    public static long interactionInterval = 30;  //interaction 间隔时间
    public static long videoInterval = 40;
    public static long bannerInterval = 30;
    public static int maxVideoRetry = 2;
    public static long rewardInterval = 40;

    /**
     * Listener passed with every interstitial request. onBannerProgress records a shown
     * interstitial: it marks interactionShowing, restamps lastInteractionTime with the show time
     * and resets the "apad" scheduler cooldown. onBannerClick clears interactionShowing so the
     * next request can pass.
     */
    public static BannerListener interstitialListener = new BannerListener() {
        @Override
        public void onBannerShow() {
            Utils.i("插屏onAdLoad");
        }

        @Override
        public void onBannerProgress(double progress) {
            Utils.i("插屏OnShow");
            interactionShowing = true;
            setLastInteractionTime(currentTimeSeconds());
            AdScheduler.resetTaskCooldown("apad");
            AdPreloader.onInteractionShown();
        }

        @Override
        public void onBannerClick() {
            Utils.i("插屏OnClose");
            interactionShowing = false;
        }

        @Override
        public void onBannerClose() {
            Utils.i("插屏OnAdError");
        }

        @Override
        public void onBannerError(String extra) {
            Utils.i("插屏onAdLoadError:" + extra);
        }
    };

    public static boolean interactionShowing = false;

    /**
     * Requests an interstitial unless one is showing, a video is playing, or too little time has
     * passed. Example with interval 30 and the last request at 100: at 131 the gap of 31 > 30
     * passes; at 130 the gap of 30 is not greater, and only a log is written.
     */
    public static void showInteractionAd() {

        long curTime = currentTimeSeconds();

        if (interactionShowing) {
            return;
        }

        if (videoPlaying) {
            return;
        }

        if (curTime - lastInteractionTime > interactionInterval) {
            Utils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ads.manager.AdManager.getInstance().showBannerAd("interaction", Utils.getUnityActivity(),
                            100, 100, getInterstitialListener());
                }
            });
            // Stamped right after posting, before the ad appears, so a second call within the
            // interval is refused even if the first never shows; the listener restamps it on show.
            lastInteractionTime = currentTimeSeconds();
            Utils.i("ShowInteractionAd");
        } else {
            Utils.i("ShowInteractionAd nInteractionLastTime=" + lastInteractionTime + " curTime=" + curTime);
        }
    }

    public static boolean rewardShowing = false;
    /**
     * Tip of the most recent showRewardVideo call; every reward callback reports this value, so
     * when requests overlap, an earlier request's events carry the later tip.
     */
    public static String lastAdTip = "";

    /**
     * Listener passed with every reward request; it turns AdService events into AdCallback calls
     * and clears videoPlaying and the loading dialog on error or close.
     */
    public static InteractionListener rewardListener = new InteractionListener() {
        @Override
        public void onInteractionShow() {
            //奖励
            Utils.i("reward onAdLoad");
        }

        @Override
        public void onInteractionReward() {
            //奖励
            Utils.i("reward onReward");
            rewardShowing = true;

            if (adCallback != null) {
                adCallback.onRewardResult(true, lastAdTip);
            }
            AdScheduler.resetTaskCooldown("apad");

        }

        @Override
        public void onInteractionPause() {

        }

        @Override
        public void onInteractionResume() {
            //奖励
            Utils.i("reward onClick");
            if (adCallback != null) {
                adCallback.onClick(lastAdTip);
            }
        }

        @Override
        public void onInteractionProgress(double progress) {
            //奖励
            rewardShowing = false;
            Utils.i("reward onAdShown");
        }


        @Override
        public void onInteractionPlayError(String error) {
            //奖励
            Utils.i("reward onAdLoadError:" + error);
            if (adCallback != null) {
                adCallback.onRewardResult(false, lastAdTip);
            }
        }

        @Override
        public void onError(String error) {

            Utils.i("reward onError:" + error);
            // A failure gives the caller onError followed by onRewardResult(false), so a handler
            // for both sees two notifications.
            dismissLoading();
            videoPlaying = false;
            if (adCallback != null) {
                adCallback.onError(lastAdTip);
            }
            if (adCallback != null) {
                adCallback.onRewardResult(false, lastAdTip);
            }

        }

        @Override
        public void onAdClosed() {
            Utils.i("reward OnClose");
            // Clearing videoPlaying lets the next showRewardVideo pass without going through the
            // retry count.
            dismissLoading();
            videoPlaying = false;
            if (adCallback != null) {
                adCallback.onAdClosed(lastAdTip);
            }
        }

        @Override
        public void onInteractionStart() {

        }
    };
    public static long lastShowTime = 0;
    public static int videoRetryCount = 0;
    /**
     * Cleared by the reward listener on error or close; in this class it is set only through
     * setVideoPlaying.
     */
    public static boolean videoPlaying; //是否视频正在播放中

    /**
     * Each refused request reports onRewardResult(false) at once. Trace while videoPlaying is
     * true: the first call moves the count 0→1 and is refused, the second moves it 1→2 and is
     * refused, and the third sees 2 > 1, resets the count to 0 and requests a new video.
     */
    public static void showRewardVideo(String adTip) {

        lastAdTip = adTip;
        // Captured before posting, so rewardStartTime records the request time rather than the
        // moment the UI thread ran.
        final long curTime = currentTimeSeconds();

        if (videoPlaying) {
            //播放中时前两次请求直接返回失败，第三次重新拉起视频
            if (videoRetryCount > 1) {
                videoRetryCount = 0;
            } else {
                videoRetryCount++;
                if (adCallback != null) {
                    adCallback.onRewardResult(false, adTip);
                }
                Utils.i("视频正在播放中.." + videoRetryCount);
                return;
            }
        } else {
            videoRetryCount = 0;
        }

        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isOK = ads.manager.AdManager.getInstance().showInterstitial("reward",
                        Utils.getUnityActivity(), getRewardListener());
                Utils.i("ShowRewardVideo: " + isOK);

                if (isOK) {
                    showLoading("播放视频..");
                    setRewardStartTime(curTime);

                } else {
                    // The failure path also shows the spinner, which stays until the back key
                    // cancels it or dismissLoading runs.
                    showLoading("暂时没有广告..");
                    if (getAdCallback() != null) {
                        getAdCallback().onRewardResult(false, adTip);
                    }
                }
            }
        });
    }

    public static String lastMessage = "";

    /**
     * Shows a splash ad only when AutoPlayConfig enables it; its listener only logs and never
     * reaches adCallback or the loading dialog.
     */
    public static void showSplash() {
        Utils.i("ShowSplash");
        if (!AutoPlayConfig.isSplashEnabled()) {
            return;
        }
        ads.manager.AdManager.getInstance().showSplashAd("splash", Utils.getUnityActivity(),
                "", R.drawable.kaipinglogo,
                true,
                new SplashAdListener() {
                    @Override
                    public void onAdLoaded() {
                        Utils.i("onAdLoaded");
                    }

                    @Override
                    public void onAdProgress(double progressMs) {
                        Utils.i("onAdShow:" + progressMs);
                    }

                    @Override
                    public void onAdClick() {

                    }

                    @Override
                    public void onAdSkip() {

                    }

                    @Override
                    public void onAdFailed(boolean requiredSplash, String info) {
                        Utils.i("onSplashNoAdError:" + info);
                    }

                    @Override
                    public void onAdTimeOver() {

                    }

                    @Override
                    public void onAdShow() {
                        Utils.i("onAdDismiss");
                    }
                });
    }

    public static AdCallback getAdCallback() {
        return adCallback;
    }

    public static BannerListener getInterstitialListener() {
        return interstitialListener;
    }

    public static InteractionListener getRewardListener() {
        return rewardListener;
    }

    public static long setRewardStartTime(long time) {
        rewardStartTime = time;
        return rewardStartTime;
    }

    public static boolean setInteractionShowing(boolean interactionShowing) {
        AdManager.interactionShowing = interactionShowing;
        return AdManager.interactionShowing;
    }

    public static long setLastInteractionTime(long time) {
        lastInteractionTime = time;
        return lastInteractionTime;
    }

    public static boolean setVideoPlaying(boolean playing) {
        videoPlaying = playing;
        return videoPlaying;
    }

    public static boolean setRewardShowing(boolean showing) {
        rewardShowing = showing;
        return rewardShowing;
    }

    public static String getLastMessage() {
        return lastAdTip;
    }
}
