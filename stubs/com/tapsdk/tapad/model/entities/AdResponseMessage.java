// Stand-in for the ad SDK's ad response message, which no registry serves: only the members the project calls.
// The real one travels as protobuf; this one decodes the same fields from JSON bytes.
package com.tapsdk.tapad.model.entities;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AdResponseMessage {
    public enum SettingType {
        SCREEN_AREA_PERCENT, AD_AREA_PERCENT, AD_WIDTH_PIXEL, IMAGE_DISPLAY_MILLISECONDS,
        AD_DISPLAY_MILLISECONDS, VIDEO_PLAY_MILLISECONDS
    }

    public static class AdSettings {
        public List<SettingType> settingTypes = new ArrayList<>();
        public int screenAreaPercent, adAreaPercent, adWidthPixel, imageDisplayMillis, adDisplayMillis, videoPlayMillis;

        public List<SettingType> getSettingTypes() { return settingTypes; }

        public int getScreenAreaPercent() { return screenAreaPercent; }

        public int getAdAreaPercent() { return adAreaPercent; }

        public int getAdWidthPixel() { return adWidthPixel; }

        public int getImageDisplayMillis() { return imageDisplayMillis; }

        public int getAdDisplayMillis() { return adDisplayMillis; }

        public int getVideoPlayMillis() { return videoPlayMillis; }
    }

    public static class AdFrequency {
        public int pendingLimit, clickLimit, exposureLimit;

        public int getPendingLimit() { return pendingLimit; }

        public int getClickLimit() { return clickLimit; }

        public int getExposureLimit() { return exposureLimit; }
    }

    public static class AdResponse {
        public int code;
        public String msg;
        public String uuid;
        public String requestId;
        public List<AdInfo> ads = new ArrayList<>();

        public int getCode() { return code; }

        public String getMsg() { return msg; }

        public String getUuid() { return uuid; }

        public String getRequestId() { return requestId; }

        @JSONField(serialize = false)
        public int getAdCount() { return ads.size(); }

        /**
         * Malformed bytes give a plain IOException wrapping the fastjson error, where a
         * protobuf-generated parseFrom throws InvalidProtocolBufferException, a subclass of
         * IOException; fields missing from the JSON also stay null here, where protobuf string
         * getters return an empty string.
         */
        public static AdResponse parseFrom(byte[] bytes) throws IOException {
            try {
                return JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), AdResponse.class);
            } catch (RuntimeException e) {
                throw new IOException("bad ad response", e);
            }
        }
    }
}
