// Stand-in for the outside code of this name, which no registry serves: only the members the project calls.
package com.tapsdk.tapad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.feed.FeedOption;
import com.tapsdk.tapad.model.entities.ImageInfo;

import java.util.List;
import java.util.Map;

/** A feed ad that the host lays out itself or has rendered into a ready view. */
public interface TapFeedAd {
    interface AdInteractionListener {
        void onAdClicked(View view, TapFeedAd ad);

        void onAdCreativeClick(View view, TapFeedAd ad);
    }

    interface AdClickPassiveListener {
        void adCreativePassiveClick();

        void adPassiveShow();
    }

    /** What the ad's video player reports: its start, progress (0 to 1), each end and an error. */
    interface VideoAdListener {
        void onVideoStart();

        void onVideoProgress(double progress);

        void onVideoComplete();

        void onVideoError(String message);
    }

    interface ExpressRenderListener {
        void onRenderSuccess(View view);

        void onRenderFail(View view, TapFeedAd ad, int code, String message);
    }

    void closeDownloadFloatingDialog();

    void closeVideoVolume();

    void dispose();

    AdClickPassiveListener getAdClickPassiveListener();

    View getAdView();

    String getApkSize();

    ComplianceInfo getComplianceInfo();

    String getDescription();

    String getIconUrl();

    int getImageMode();

    List<ImageInfo> getImageInfoList();

    int getInteractionType();

    Map<String, Object> getMediaExtraInfo();

    float getScore();

    String getTitle();

    void openVideoVolume();

    void registerViewForInteraction(Activity activity, ViewGroup container, List<View> clickViews,
                                    List<View> creativeViews, List<View> infoViews,
                                    List<View> authorViews, List<View> feedBottomViews,
                                    AdInteractionListener listener);

    void registerViewForInteraction(ViewGroup container, List<View> clickViews,
                                    List<View> creativeViews, List<View> infoViews,
                                    List<View> authorViews, List<View> feedBottomViews,
                                    AdInteractionListener listener);

    void render(Activity activity, FeedOption feedOption);

    void render(FeedOption feedOption);

    void sendLossNotification(Map<String, Object> extraInfoMap);

    void sendWinNotification(Map<String, Object> extraInfoMap);

    void setDownloadListener(TapAppDownloadListener downloadListener);

    void setExpressRenderListener(ExpressRenderListener expressRenderListener);

    void setVideoAdListener(VideoAdListener videoAdListener);

    void setVideoPlaySelfController(boolean selfController);

    void setVolumeVisible(boolean visible);

    void startVideoPlay();

    void stopVideoPlay();
}
