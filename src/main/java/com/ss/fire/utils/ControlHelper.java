/*
 * Applies the cloud config: a JSON object whose entry for the channel (or else "default") may set
 * the ad intervals in seconds (interaction, reward, video, banner) and switch the splash ad.
 */
package com.ss.fire.utils;

import android.content.Context;

import autoplay.PreferenceHelper;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.AdManager;

public class ControlHelper {
    private static final ControlHelper INSTANCE = new ControlHelper();

    public static ControlHelper getInstance() {
        return INSTANCE;
    }

    public void applyCloudConfig(Context context, String channelId, String content) throws JSONException {
        JSONObject all = new JSONObject(content);
        JSONObject cfg = all.optJSONObject(channelId == null ? "" : channelId);
        if (cfg == null) {
            cfg = all.optJSONObject("default");
        }
        if (cfg == null) {
            return;
        }
        AdManager.interactionInterval = cfg.optLong("interaction", AdManager.interactionInterval);
        AdManager.rewardInterval = cfg.optLong("reward", AdManager.rewardInterval);
        AdManager.videoInterval = cfg.optLong("video", AdManager.videoInterval);
        AdManager.bannerInterval = cfg.optLong("banner", AdManager.bannerInterval);
        if (cfg.has("splash")) {
            PreferenceHelper.getInstance().putBoolean("splash", cfg.getBoolean("splash"));
        }
    }
}
