/*
 * Sets up the process: it loads a native library, passes the base context, the Application and its
 * assets to native hooks, and, in the main process only, wires ads, analytics and a polling loop.
 * The loop runs on mainHandler. Each tick tries to start ad init, which happens only once the
 * privacy flag is stored, and to download cloud config, and it re-posts itself with a growing
 * delay until ad init has started. Activity lifecycle callbacks count started activities to detect
 * foreground and background changes. Static fields such as instance, channelId, adInitStarted,
 * retryDelay and cfgLoaded are shared between the loop, the callbacks and the network callback.
 */
package com.ss.fire;

import autoplay.InterstitialAdListener;
import autoplay.ProcessHelper;
import app.autoplay.AutoPlayConfig;
import autoplay.PreferenceHelper;
import app.autoplay.AdPreloader;

import ads.manager.AdManager;
import ads.manager.AdStateListener;
import ads.manager.DismissListener;

import app.splash.SplashManager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.multidex.MultiDex;

import com.fire.unitybridge.MainActivity;
import com.ss.fire.utils.ControlHelper;
import com.ss.fire.utils.Utils;
import com.ss.lib_ads.utils.Logger;
import com.umeng.commonsdk.UMConfigure;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class SmoSdkApplication extends Application {
    // Loads the native 'unity-core' library before any other static state is set up.
    static {
        System.loadLibrary("unity-core");
    }

    /**
     * Stays null until onCreate assigns it. fetchCloudConfigIfDue and initAds dereference it, so
     * the poll must not run before onCreate.
     */
    public static SmoSdkApplication instance;
    public static Context appContext;
    public static Context baseContext;
    /**
     * Time the app was created or last went to the background.
     */
    public static long lastStopTime = 0;
    public static long lastInitTime = 0;
    /**
     * The no-argument constructor binds to the Looper of the thread that initialises this class,
     * so posted tasks run on that thread.
     */
    public static Handler mainHandler = new Handler();
    /**
     * Empty until onCreate reads it in the main process. The poll passes it to initAds and the
     * cloud-config request.
     */
    public static String channelId = "";
    /**
     * Set to true only by initAds after consent. It is the condition that stops cfgPollTask from
     * re-posting.
     */
    public static boolean adInitStarted = false;
    /**
     * Poll delay in milliseconds. The first post waits 500, then each tick that finds ad init not
     * started adds 100 before re-posting: 600, 700, 800 and so on.
     */
    public static long retryDelay = 500;

    /**
     * Every tick tries ad init and then a cloud-config fetch. Once adInitStarted is true the task
     * is not re-posted, so later cloud-config attempts also stop, whether or not the config has
     * loaded.
     */
    public static Runnable cfgPollTask = new Runnable() {
        @Override
        public void run() {
            SmoSdkApplication.initAds("", getChannelId());
            tickCloudConfig();
            if (!isAdInitStarted()) {
                increaseRetryDelay(100);
                getMainHandler().postDelayed(this, getPollDelay());
            }
        }
    };

    /**
     * Called once from onCreate in the main process. It starts the self-rescheduling cfgPollTask.
     */
    public static void scheduleCfgPoll() {
        mainHandler.postDelayed(cfgPollTask, retryDelay);
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * The consent flag is the one LaunchActivity.onPrivacyAgreed stores. Without it only a log
     * line is written. adCfg and channel are only logged. adInitStarted becomes true before
     * AdManager reports a result, so the poll stops even if init later fails through
     * onDismissWithMessage.
     */
    public static void initAds(String adCfg, String channel) {
        boolean isAgree = PreferenceHelper.getInstance().getBoolean("isAgreePrivacy", false);
        Logger.log("adCfg:" + adCfg + ",channel:" + channel + ", agree:" + isAgree);
        if (isAgree) {
            adInitStarted = true;
            Logger.log("InitAd1 adCfg:" + adCfg + ",channel:" + channel + ",ret=" + AdManager.getInstance().init(SmoSdkApplication.getInstance(), true, null, new DismissListener() {
                @Override
                public void onDismiss() {
                    Logger.log("init success");
                }

                @Override
                public void onDismissWithMessage(String error) {
                    Logger.log("init fail:" + error);
                }
            }));

        } else {
            Logger.log("InitAd adCfg:" + adCfg + ",channel:" + channel + ", not agree");
        }
    }

    private native void SetConfig(int config);

    private native void attachBContext(Context context);

    private native void onCreate(Application app, AssetManager assetManager);

    /**
     * Forwards the value to the native SetConfig.
     */
    public void applyConfig(int config) {
        SetConfig(config);
    }

    /**
     * On API 28 and above it reads the current ActivityThread through reflection and sets its
     * mHiddenApiWarningShown field to true. Any reflection error is only printed, and startup
     * continues.
     */
    public final void disableHiddenApiWarning() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        try {
            Class<?> clazz = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = clazz.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            Object activityThread = currentActivityThread.invoke(null);
            Field mHiddenApiWarningShown = clazz.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                String currentActivity = activity.getClass().getName();
                Utils.setCurrentActivity(currentActivity);
                Utils.i("onActivityStarted:" + startedActivityCount + " activity="+activity+" className="+currentActivity);
                // A count of 0 before the increment means this is the first started activity, so
                // the app has come to the foreground. If that activity is MainActivity and the
                // splash was already removed, the splash is shown again.
                if (startedActivityCount == 0) {
                    Utils.i("切到前台");
                    if(currentActivity.equals("com.fire.unitybridge.MainActivity") && SplashManager.splashRemoved){
                        MainActivity.ShowSplash();
                    }
                }
                startedActivityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                String currentActivity = activity.getClass().getName();
                Utils.setCurrentActivity(currentActivity);
                Utils.i("onActivityResumed:" + currentActivity + "," +MainActivity.class.getCanonicalName());
                // Compares the full class name, ignoring case, against MainActivity's canonical
                // name.
                if(currentActivity.equalsIgnoreCase(MainActivity.class.getCanonicalName())){
                    Utils.onMainActivityResume();
                }

            }

            @Override
            public void onActivityPaused(Activity activity) {
                Utils.i("onActivityPaused:" + activity);
                // Unlike the resume check, this compares simple class names.
                String currentActivity = activity.getClass().getSimpleName();
                if(currentActivity.equalsIgnoreCase(MainActivity.class.getSimpleName())){
                    Utils.onMainActivityPause();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Utils.i("onActivityStopped:" + startedActivityCount + " activity="+activity);
                // The decrement is clamped at 0, so an unmatched stop cannot push the count
                // negative. Reaching 0 marks the app as backgrounded and records lastStopTime.
                startedActivityCount--;
                if (startedActivityCount < 0) {
                    startedActivityCount = 0;
                }
                if (startedActivityCount == 0) {
                    Utils.i("切到后台");
                    lastStopTime = Utils.getCurTime();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * A per-instance counter that only the lifecycle callbacks change. It feeds the foreground and
     * background checks.
     */
    public int startedActivityCount = 0;

    @Override
    public void attachBaseContext(Context base) {
        // super must run first so the context is attached. MultiDex.install comes before onCreate
        // so that classes in secondary dex files can be loaded.
        super.attachBaseContext(base);
        attachBContext(base);
        baseContext = base;
        MultiDex.install(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The native onCreate receives the Application and its AssetManager before anything else
        // runs. lastStopTime then starts as the creation time.
        onCreate(SmoSdkApplication.this, SmoSdkApplication.this.getAssets());
        disableHiddenApiWarning();
        instance = SmoSdkApplication.this;
        lastStopTime = Utils.getCurTime();
        registerLifecycleCallbacks();

        SetConfig(196);

        // The main process is the one whose name equals the package name. Any other process skips
        // all ad, analytics and polling setup.
        boolean isMainProcess = ProcessHelper.getProcessName(SmoSdkApplication.this).equals(getPackageName());
        if (isMainProcess) {
            AdManager.getInstance().setPlatformListener(new AdStateListener() {
                @Override
                public void onAdInit(AdStateListener.AdInfo adInfo) {

                }

                @Override
                public void onAdShow(AdStateListener.AdInfo adInfo) {

                }

                @Override
                public void onAdHide(AdStateListener.AdInfo adInfo) {

                }

                @Override
                public void onAdReward(AdStateListener.AdInfo adInfo) {

                }

                @Override
                public void onAdFinish(AdStateListener.AdInfo adInfo) {

                }

                @Override
                public void onAdCancel(AdStateListener.AdInfo adInfo) {

                }
            });

            channelId = Utils.getChannelId(this);

            // The interstitial listener starts here only if the auto-play flag is already stored.
            // LaunchActivity.proceedAfterPermissions sets that flag and starts the listener itself
            // the first time.
            if (AutoPlayConfig.isAutoPlayEnabled(getApplicationContext())) {
                InterstitialAdListener.init(getApplicationContext());
            }
           scheduleCfgPoll();
            String umeng = Utils.getUMengKey();
            // A second main-process check, done by AutoPlayConfig. When it is true, analytics get
            // a full init and ads are preloaded. Otherwise analytics are only pre-initialised.
            if (AutoPlayConfig.isMainProcess()) {
                Utils.i("app channel=" + channelId + " umeng=" + umeng);
                UMConfigure.init(this, umeng, channelId, UMConfigure.DEVICE_TYPE_PHONE, null);
                UMConfigure.setLogEnabled(false);
                AdPreloader.preload(this);
            } else {
                UMConfigure.preInit(this, umeng, channelId);
            }
        }
    }

    public static String getChannelId() {
        return channelId;
    }

    public static boolean isAdInitStarted() {
        return adInitStarted;
    }
    public static Context getBaseAppContext() {
        return baseContext;
    }
    public static SmoSdkApplication getInstance() {
        return instance;
    }

    // ad config cloud config
    public static long lastCfgFetchTime = 0;
    /**
     * Set to true once a successful response has been applied. After that, every
     * fetchCloudConfigIfDue call returns at once. Volatile, as the network callback sets it.
     */
    public static volatile boolean cfgLoaded = false;

    public static void tickCloudConfig() {

        fetchCloudConfigIfDue();
    }

    public static long getPollDelay() {
        return retryDelay;
    }

    public static long increaseRetryDelay(long millis) {
        return retryDelay += millis;
    }

    /**
     * Skips when the config is loaded or when the last attempt was under 1500 ms ago. The
     * timestamp is set before the request, so a failed request also counts. Example: after a fetch
     * at tick T, the ticks at T+600 and T+1300 are skipped, and T+2100 fetches again.
     */
    public static void fetchCloudConfigIfDue() {
        if (cfgLoaded)
            return;
        if (System.currentTimeMillis() - lastCfgFetchTime < 1500) {
            return;
        }
        lastCfgFetchTime = System.currentTimeMillis();
        // The file name is "e_" plus the package name plus ".json".
        String fileName = "e_" + SmoSdkApplication.getInstance().getPackageName() + ".json";
        downloadCloudConfig(SmoSdkApplication.getInstance().getApplicationContext(), getChannelId(), fileName);
    }

    /**
     * Builds a request that bypasses the cache, with a new OkHttpClient for each call, and
     * enqueues it. The callbacks run on OkHttp's background threads, not on mainHandler.
     */
    public static void downloadCloudConfig(final Context context, String channelId, String fileName) {
        final String service = System.getProperty("cloud.config.url", "https://cloud-config.example/") + fileName;
        Logger.log("getEcpmCloudCfg:" + service);
        Request request = new Request.Builder().cacheControl(CacheControl.FORCE_NETWORK).url(service).build();
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is only logged. cfgLoaded stays false, so a later tick can
                // retry.
                Logger.log("E Ex:" + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        // cfgLoaded is set once the config is applied, so an exception while
                        // reading or applying it leaves a later fetch possible. Unsuccessful codes,
                        // including 404, leave it false.
                        String content = response.body().string();
                        ControlHelper.getInstance().applyCloudConfig(context, channelId, content);
                        cfgLoaded = true;
                    } else if (response.code() == 404) {
                        Logger.log("E:404");
                    }
                } catch (Exception e) {
                    Logger.log("E Ex1:" + e.toString());
                } finally {
                    response.close();
                }
            }
        });
    }


}
