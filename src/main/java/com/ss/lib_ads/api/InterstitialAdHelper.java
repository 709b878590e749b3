/*
 * Loads and shows a TapAd interstitial, sharing the loading, pendingShow and showing flags between
 * caller methods and SDK callbacks. showVideo, loadAd and isCached start loadInternal. When a load
 * finishes with pendingShow set, showAd displays the ad at once; otherwise it stays in
 * interstitialAd until the next showVideo. Displaying an ad starts another load, and a close or
 * error disposes the current ad.
 */
package com.ss.lib_ads.api;

import android.app.Activity;
import android.content.Context;

import com.ss.lib_ads.utils.Logger;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapInterstitialAd;

public class InterstitialAdHelper {
    private String logTag="InteractionAd";
    private AdCallbacks.InterstitialCallback listener= null;
    private Activity activity=null;
    private Context context=null;
    /**
     * When true, the next ad that finishes loading is shown immediately instead of being kept.
     */
    private boolean pendingShow=false;
    private String codeId="";
    private String adUnitId ="";
    public TapAdNative adNative=null;
    public TapInterstitialAd interstitialAd = null;
    private boolean loading=false;
    private long loadStartTime=0;
    private boolean showing=false;
    public boolean closed=false;

    public InterstitialAdHelper() {}

    /**
     * Needs interstitialAd loaded and activity set, which showVideo provides; the interaction
     * listener is installed before show so no callback is missed.
     */
    public void showAd() {
        Logger.i(logTag,"ShowAd()");
        showing=true;
        // The ad on screen; the one loaded while it shows is kept in interstitialAd.
        final TapInterstitialAd shownAd = interstitialAd;
        interstitialAd.setInteractionListener(new TapInterstitialAd.InterstitialAdInteractionListener(){
            @Override
            public void onAdShow() {
                if (listener != null) {
                    listener.onAdShow(0);
                }
                Logger.i(logTag,"onAdShow");
                // Cleared before loadInternal, so the ad loaded next is kept for later rather than
                // shown over the current one.
                pendingShow=false;
                loadInternal();
            }

            @Override
            public void onAdClose() {
                Logger.i(logTag,"onAdClose");
                showing=false;
                closed=false;
                if ( listener != null) listener.onAdClose();
                shownAd.dispose();
                if(interstitialAd==shownAd) {
                    interstitialAd = null;
                }
            }
            @Override
            public void onAdError() {
                Logger.i(logTag,"onAdError");
                showing=false;
                closed=false;
                if ( listener != null) listener.onAdError();
                shownAd.dispose();
                if(interstitialAd==shownAd) {
                    interstitialAd = null;
                }
            }



        });

        interstitialAd.show(activity);
    }

    public void loadAd(Context context, String codeId, boolean pendingShow) {
        // A load still marked as running after 20 seconds is treated as stale
        if (loading == true) {
            // A load started 15 s ago returns here; one started 25 s ago is reset and requested
            // again.
            if ((System.currentTimeMillis() - loadStartTime) < 20 * 1000) {
                return;
            }
            loading=false;
        }
        loadStartTime=System.currentTimeMillis();
        // The context is stored because loadInternal passes it to createAdNative.
        this.context=context;
        this.pendingShow=pendingShow;
        this.codeId=codeId;
        Logger.i(logTag, "loadExpressDrawNativeAd mLoading = true codeId=" + codeId+",this="+this);
        loadInternal();

    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Always returns true. A cached ad is shown at once; otherwise loadAd runs with pendingShow
     * true. If a load is already running, setting pendingShow here makes that load show its ad
     * when it finishes, even when loadAd returns early.
     */
    public boolean showVideo(String unit_id, String code_id, Activity activity, int countdown, int nextshow, AdCallbacks.InterstitialCallback cb){
        if(loading) {
            Logger.i(logTag, "showVideo isLoading");
            pendingShow=true;
        }
        listener=cb;
        this.activity=activity;
        codeId=code_id;
        adUnitId=unit_id;
        if(interstitialAd!=null){
            showAd();
            return true;
        }else if(interstitialAd!=null&&loading){
            Logger.i(logTag,"show...");
            showAd();
        }else {
            loadAd(activity,code_id,true);
        }
        return true;
    }
    /**
     * Also starts a load when nothing is cached and none is running, using whatever pendingShow
     * currently holds.
     */
    public boolean isCached(){
        if(interstitialAd!=null){
            Logger.i(logTag,"isCached true");
            return true;
        }else {
            if(!loading) {
                loadInternal();
                Logger.i(logTag, "isCached mLoading = true");
            }
        }
        Logger.i(logTag,"isCached false");
        return false;
    }
    /**
     * If codeId does not parse as an int, the method returns without setting loading or calling
     * the listener. A new adNative is created on each call.
     */
    public void loadInternal () {
       int space_id_int = 0;
       try {
           space_id_int = Integer.parseInt(codeId);
       } catch (Exception e) {
           Logger.i(logTag, "代码位ID不合法 mAdId="+codeId);
           return;
       }
        Logger.i(logTag, "load mAdId="+codeId);
        loading=true;
        AdRequest adRequest = new AdRequest.Builder()
                .withSpaceId(space_id_int)
                .build();
        adNative = AdNativeManager.getInstance().createAdNative(context, ""+space_id_int);
        adNative.loadInterstitialAd(adRequest, new TapAdNative.InterstitialAdListener() {
            @Override
            public void onError(int code, String message) {
                loading=false;
                if(listener!=null) {
                    listener.onError("onError code="+code
                            +",msg="+message);

                }
                Logger.i(logTag,"onError code="+code
                        +",msg="+message);
            }

            @Override
            public void onInterstitialAdLoad(TapInterstitialAd ad) {
                // The listener hears onAdLoaded before interstitialAd is assigned.
                if ( listener != null) listener.onAdLoaded();
                loading=false;
                interstitialAd=ad;
                Logger.i(logTag,"onInterstitialAdLoad" +ad+","+pendingShow);
                if(pendingShow==true) {
                    showAd();
                }
            }
        });
    }
}
