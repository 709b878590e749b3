/*
 * Loads the placement configs when AdManager.init gets no JSON: the given text when it has any,
 * else the asset ads_config.json. Returns null when neither can be read.
 */
package com.ss.lib_ads.utils;

import android.app.Application;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.ss.lib_ads.platform.PlatformConfig;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class ConfigLoader {
    public static final String ASSET = "ads_config.json";

    public static List<PlatformConfig> load(Application application, String json) {
        if (TextUtils.isEmpty(json)) {
            try (InputStream in = application.getAssets().open(ASSET)) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                Logger.error("ConfigLoader", "no " + ASSET + ": " + e);
                return null;
            }
        }
        return JSON.parseArray(json, PlatformConfig.class);
    }
}
