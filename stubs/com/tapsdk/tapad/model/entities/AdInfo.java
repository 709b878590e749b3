// Stand-in for the outside code of this name, which no registry serves: only the members the project calls.
package com.tapsdk.tapad.model.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import exposure.AdTrackEntry;

/** One ad as the ad server describes it; plain fields, serializable so it can be stored and parcelled. */
public class AdInfo implements Serializable {
    public static class LogoInfo implements Serializable {
        public String logoTitle;
        public int logoStatus;
        public ImageInfo logoImage;
    }

    public static class VideoInfo implements Serializable {
        public String videoUrl;
        public int duration;
    }

    public static class MaterialInfo implements Serializable {
        public String title;
        public String description;
        public int materialType;
        public List<ImageInfo> imageInfoList = new ArrayList<>();
        public List<VideoInfo> videoInfoList = new ArrayList<>();
    }

    public static class RenderStyles implements Serializable {
        public int style;
        public int orientation;
        public int downloadStyle;
        public int skippable;
    }

    public String trackId;
    public long mediaId;
    public long spaceId;
    public int sampleRatioDownload;
    public int incentiveTime;
    public String btnName;
    public AppInfo appInfo;
    public InteractionInfo btnInteractionInfo;
    public InteractionInfo viewInteractionInfo;
    public LogoInfo logoInfo;
    public MaterialInfo materialInfo;
    public RenderStyles renderStyles = new RenderStyles();
    public TrackBackData trackBackData;
    public Map<String, Object> mediaExtraInfoMap;
    public List<String> clickMonitorUrls = new ArrayList<>();
    public List<String> viewMonitorUrls = new ArrayList<>();
    public List<String> videoViewMonitorUrls = new ArrayList<>();
    public List<String> downloadStartMonitorUrls = new ArrayList<>();
    public List<String> reminderActivationMonitorUrls = new ArrayList<>();
    public ArrayList<PayloadItem> monitorHeaders = new ArrayList<>();
    public transient AdTrackEntry tapADTrackerObject;
    public String bannerWaveGif;
    public String bannerTrainRotateGif;
    public int defaultOpenWebMode;
    public String expressFeedAdStyle = "";
    public int showApkOpenDialog;

    public List<PayloadItem> getClickMonitorHeaderListWrapper() {
        return monitorHeaders;
    }

    public List<PayloadItem> getViewMonitorHeaderListWrapper() {
        return monitorHeaders;
    }

    public List<PayloadItem> getVideoViewMonitorHeaderListWrapper() {
        return monitorHeaders;
    }

    public List<PayloadItem> getDownloadStartMonitorHeaderListWrapper() {
        return monitorHeaders;
    }

    public String getBannerWaveGif() {
        return bannerWaveGif;
    }

    public String getBannerTrainRotateGif() {
        return bannerTrainRotateGif;
    }

    public int getDefaultOpenWebMode() {
        return defaultOpenWebMode;
    }

    public String getExpressFeedAdStyle() {
        return expressFeedAdStyle;
    }

    public int getShowApkOpenDialog() {
        return showApkOpenDialog;
    }
}
