/*
 * Loads the placement configs from the asset ads_config.json when AdManager.init gets no JSON of
 * its own. Returns null when the asset cannot be read.
 */
package com.ss.lib_ads.utils;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.ss.lib_ads.platform.PlatformConfig;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class ConfigLoader {
    public static final String ASSET = "ads_config.json";

    public static List<PlatformConfig> load(Application application, String json) {
        try (InputStream in = application.getAssets().open(ASSET)) {
            return JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8), PlatformConfig.class);
        } catch (Exception e) {
            Logger.error("ConfigLoader", "no " + ASSET + ": " + e);
            return null;
        }
    }
}
