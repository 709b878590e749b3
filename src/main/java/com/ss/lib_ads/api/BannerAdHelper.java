/*
 * Shows a TapAd banner inside a view container and keeps reloading it on a timer. The container is
 * either the caller's or a white FrameLayout added to the activity's content. showAd picks or
 * creates the container and calls loadBanner, which creates the ad native and requests a banner;
 * on success showBanner attaches the listener and puts the banner view in place of the last one.
 * Each shown banner schedules refreshTask, which runs autoLoad with the same adNative, and a failed
 * autoLoad schedules it again. closeAd cancels that timer and detaches the container; showAd must
 * run first because every later step reads the container, activity, adId and listener fields it
 * sets.
 */
package com.ss.lib_ads.api;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ss.lib_ads.utils.Logger;
import com.ss.lib_ads.utils.ScreenUtils;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapBannerAd;

public class BannerAdHelper {
    private String logTag="BannerAd";
    /**
     * Seconds between refreshes, default 30; showAd and setRefreshInterval only ever raise it, so
     * passing 20 keeps 30 while passing 45 gives 45.
     */
    private int refreshInterval = 30;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this helper, so
     * refreshes run on that thread.
     */
    private Handler handler = new Handler();
    private float mDefaultAspect = -1;
    private float scale = 1;
    private ViewGroup container=null;
    /**
     * When true, setParentVisible shows or hides the container's parent as banners appear and
     * close.
     */
    private boolean useParentContainer;
    private Activity activity=null;
    private String adId;
    public TapAdNative adNative = null;
    private TapBannerAd bannerAd = null;
    private AdCallbacks.BannerCallback listener = null;

    private String slotName;
    /**
     * Set by closeAd and passed on to onAdClosed when the SDK later reports that the banner
     * closed.
     */
    private String lastCloseReason;

    /**
     * Posted after each shown banner and after each failed reload; closeAd removes it.
     */
    private Runnable refreshTask=new Runnable(){
        @Override
        public void run() {
            autoLoad();
        }
    };

    public View showAd(String slotname, String adunitid, Activity activity, ViewGroup container,
                       boolean bTop, int interval, boolean bUseParentContainer, AdCallbacks.BannerCallback cb){
        Logger.i(logTag, "showAd:"+container+","+interval);
        // The caller's container is emptied before anything else, so an earlier banner or
        // placeholder in it is dropped.
        if (container!=null&&container.getChildCount()>0) {
            container.removeAllViews();
        }

        if (interval>refreshInterval) refreshInterval = interval;
        Logger.d(logTag," adId:"+adunitid+" expressContainer:"+container);
        listener = cb;
        adId = adunitid;
        slotName=slotname;
        useParentContainer=bUseParentContainer;
        boolean bChanged=false;
        // Compared by reference, so a different Activity instance always counts as a change.
        if(this.activity!=activity) {
            bChanged=true;
        }
        this.activity = activity;
        if(bChanged) {
            // The container tied to the previous activity is emptied and forgotten before the new
            // one is chosen.
            if(this.container!=null) {
                this.container.removeAllViews();
                this.container=null;
            }
            if(container!=null) {
                this.container = container;
            }else {
                createContainer(activity,bTop);
            }
            // Brings the container in front of its siblings so the banner is not hidden beneath
            // other views.
            this.container.bringToFront();
        }else {
            if(container!=null) {
                this.container=container;
                this.container.bringToFront();
            }else {
                // With the same activity and no container given, the existing container is reused
                // and one is only created when none exists.
                if(this.container==null) {
                    createContainer(activity,bTop);
                    this.container.bringToFront();
                }
            }
        }
        // A refresh still pending from an earlier showAd is dropped, so only one cycle runs.
        handler.removeCallbacks(refreshTask);
        loadBanner();
        // The container becomes visible straight away, before any ad has loaded.
        setContainerVisibility(true);
        return this.container;
    }
    public void setRefreshInterval(int interval){
        Logger.i(logTag, "setBannerRefresh:" + refreshInterval +"==>"+interval);
        if (interval>refreshInterval) refreshInterval = interval;
    }
    /**
     * Height in portrait is screen width / 6.4, which is the 320:50 banner ratio: a 1080 px screen
     * gives (int) 168.75 = 168 px. Landscape uses a fixed 320x50 dp box converted to pixels. The
     * choice follows AdConfig's orientation, not the activity's current configuration. The view
     * starts GONE until showAd makes it visible.
     */
    public void createContainer(final Activity act, boolean bTop )  {
        if(act==null) {
            return;
        }
        int gravity=Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        int screenWidth=0;
        int belowWidth=320;
        int belowHeight=50;
        FrameLayout.LayoutParams params= null;
        FrameLayout contentRoot = null;
        int orientation= AdCallbacks.AdConfig.getInstance().getOrientation();
        if(orientation==Configuration.ORIENTATION_PORTRAIT){
            screenWidth=act.getResources().getDisplayMetrics().widthPixels;
            contentRoot = new FrameLayout(act);
            if(bTop) {
                gravity=Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            }else {
                gravity=Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            }
            int height = (int) (screenWidth / 6.4);
            params = new FrameLayout.LayoutParams(screenWidth, height, gravity);
            contentRoot.setBackgroundColor(Color.WHITE);
            contentRoot.setVisibility(View.GONE);
            act.addContentView(contentRoot, params);
            Logger.d(logTag, "CreateRelativeLayout 竖屏:" + contentRoot + "," + bTop+",w:"+screenWidth);
        }else{
            belowWidth= ScreenUtils.dip2px(activity,320);
            belowHeight= ScreenUtils.dip2px(activity,50);
            contentRoot = new FrameLayout(act);
            if (bTop) {
                gravity=Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            } else {
                gravity=Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            }
            params = new FrameLayout.LayoutParams(belowWidth, belowHeight, gravity);
            contentRoot.setBackgroundColor(Color.WHITE);
            contentRoot.setVisibility(View.GONE);
            act.addContentView(contentRoot, params);
            Logger.d(logTag, "CreateRelativeLayout 横屏:" + contentRoot + "," + bTop+",w:"+belowWidth);
        }
        container=contentRoot;
    }
    public void closeAd(String reason){
        Logger.i(logTag, "closeAd:"+reason);
        // Stop the pending refresh so it does not reload into a removed container
        handler.removeCallbacks(refreshTask);
        if(container!=null) {
            setContainerVisibility(false);
            if (container.getChildCount() > 0) {
                container.removeAllViews();
            }
            // Detaching the container from its parent and clearing the field makes the next showAd
            // take a caller's container or build a new one.
            ViewGroup parent=(ViewGroup)container.getParent();
            if(parent!=null) {
                parent.removeView(container);
            }
            container=null;
        }
        // Stored after the close, so a later SDK close callback reports this reason.
        lastCloseReason=reason;
    }
    public void setContainerVisibility(boolean visible){
        if(container==null) return;
        if(visible) {
            container.setVisibility(View.VISIBLE);
        }
        else{
            container.setVisibility(View.GONE);
        }
    }
    public void setParentVisible(boolean visible){
        Logger.d(logTag,"SetContainerVisible");
        ViewGroup parent = null;
        // The parent is only touched when showAd asked for it and the container is still there, and
        // its visibility is only set when it differs from the target.
        if(useParentContainer && container!=null) {
            parent = (ViewGroup) container.getParent();
            if (parent != null) {
                if (visible) {
                    if (parent.getVisibility() != View.VISIBLE) {
                        parent.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (parent.getVisibility() == View.VISIBLE) {
                        parent.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * A centered wrap_content FrameLayout is added to the container before adId is checked. If
     * adId does not parse as an int, the method returns without calling the listener. A new
     * adNative is created on every call and kept for autoLoad to reuse. screenWidth is only
     * logged.
     */
    private void loadBanner() {
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        Logger.i(logTag, "loadad w="+screenWidth);
        FrameLayout frameLayout = new FrameLayout(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        frameLayout.setLayoutParams(lp);
        container.addView(frameLayout);
        int space_id_int = 0;
        try {
            space_id_int = Integer.parseInt(adId);
        } catch (Exception e) {
            Logger.i(logTag, "代码位ID不合法 mAdId="+adId);
            return;
        }
        // Passing the parsed number rather than adId normalizes the id, so "007" becomes "7".
        adNative = AdNativeManager.getInstance().createAdNative(activity, "" + space_id_int);
        AdRequest adRequest = new AdRequest.Builder().
                withSpaceId(space_id_int)
                .build();
        // A failure on this first request reports to the listener but, unlike autoLoad, schedules
        // no refresh.
        adNative.loadBannerAd(adRequest, new TapAdNative.BannerAdListener() {

            @Override
            public void onBannerAdLoad(TapBannerAd ad) {
                bannerAd = ad;
                showBanner();
            }

            @Override
            public void onError(int code, String message) {
                if (listener != null) {
                    listener.onError("onError code:"+code
                            + ",msg" +
                            ":" + message);
                }
            }
        });
    }

    /**
     * Runs from refreshTask and reuses the adNative created by loadBanner, so loadBanner must have
     * succeeded at least once.
     */
    private void autoLoad(){
        Logger.d(logTag,"autoLoad");
        int space_id_int = 0;
        try {
            space_id_int = Integer.parseInt(adId);
        } catch (Exception e) {
            Logger.i(logTag, "autoLoad 代码位ID不合法 mAdId="+adId);
            return;
        }
        AdRequest adRequest = new AdRequest.Builder().
                withSpaceId(space_id_int)
                .build();
        adNative.loadBannerAd(adRequest, new TapAdNative.BannerAdListener() {

            @Override
            public void onBannerAdLoad(TapBannerAd ad) {
                bannerAd = ad;
                showBanner();
            }

            @Override
            public void onError(int code, String message) {
                if (listener != null) {
                    listener.onError("onError code:"+code
                            + ",msg" +
                            ":" + message);
                }
                // Rescheduling on failure keeps the refresh cycle going, one attempt every
                // refreshInterval seconds, until closeAd.
                if (container != null) handler.postDelayed(refreshTask, refreshInterval * 1000);
            }
        });

    }

    /**
     * The banner is sized to full screen width at the 320:50 ratio: 1080 px gives 50 * 1080 / 320
     * = 168.75, truncated to 168 px. px2dip is only logged.
     */
    private void showBanner() {
        // A load that finishes after closeAd has no container to show in.
        if (container == null) return;
        setParentVisible(true);
        bannerAd.setBannerInteractionListener(new TapBannerAd.BannerInteractionListener() {
            @Override
            public void onAdClose() {
                Logger.i(logTag, "onAdClose");
                setParentVisible(false);
                // closeAd runs before the listener is told, so the refresh is already cancelled
                // and the container removed when onAdClosed fires.
                closeAd(lastCloseReason);
                if ( listener != null) {
                    listener.onAdClosed(lastCloseReason);
                }
            }

            @Override
            public void onAdShow() {
                Logger.i(logTag, "onAdShow");
                if ( listener != null) {
                    listener.onAdShow(0);
                }
                // Each display schedules the next refresh; the value is converted from seconds to
                // milliseconds.
                handler.postDelayed(refreshTask, refreshInterval * 1000);
            }

            @Override
            public void onAdClick() {
                Logger.i(logTag, "onAdClicked");
                if ( listener != null) {
                    listener.onAdClicked();
                }
            }

            @Override
            public void onDownloadClick() {
                Logger.i(logTag, "onDownloadClick");
            }
        });

        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int px2dip= ScreenUtils.px2dip(activity, screenWidth);
        int h = (int)(50 * screenWidth / 320.0f);
        Logger.i(logTag, "loadad w="+screenWidth+",h="+h+",px2dip="+px2dip);
        // The banner shown before this one is replaced, not kept beneath it.
        container.removeAllViews();
        container.addView(bannerAd.getBannerView(), screenWidth, h);
    }

    public void onExpressAdFailed(Context context, String unitId,
                                   int reason, int errorCode, float expectedWidth) {

    }

    public void onExpressAdLoaded(Context context, String unitId,
                                   int viewWidth, int viewHeight, float realWidth) {

    }

    /**
     * Maps hidden onto the container's visibility, inverted: true makes it GONE.
     */
    public void setHidden(boolean hidden) {
        setContainerVisibility(!hidden);
    }
}
