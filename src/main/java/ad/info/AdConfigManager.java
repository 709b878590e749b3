/*
 * Fetches the global SDK configuration once and keeps it in memory. On success it stores the
 * configuration's feature flags in the preference store and passes the stored host whitelist to
 * the user-agent provider. Getters read the cached copy and fall back to fixed values when nothing
 * has loaded. Repeated server errors disable the network call for good.
 */
package ad.info;

import net.error.ApiException;

import net.ellazo.ApiClient;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.internal.network.ResponseBean;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdConfiguration;
import com.tapsdk.tapad.model.entities.FeatureFlag;

import core.AdRequestClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import utils.UserAgentProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import config.PreferenceStore;

public class AdConfigManager {
    public static class AdConfigManagerHolder {
        public static AdConfigManager INSTANCE = new AdConfigManager();
    }

    public static AdConfigManager getInstance() {
        return AdConfigManagerHolder.INSTANCE;
    }

    public AdConfigManager() {
    }

    /**
     * Counts 5xx failures since the last call that finished without an ApiException.
     */
    public final AtomicInteger failureCount = new AtomicInteger(0);

    /**
     * Once set, it is never cleared here, and every later sync call returns the cache without a
     * request.
     */
    public volatile boolean configDisabled = false;

    /**
     * Volatile, so getters on other threads see the value written inside the synchronized method.
     */
    public volatile AdConfiguration cachedConfig = null;

    public AdConfiguration getCachedConfig() {
        return cachedConfig;
    }

    public String getHorizontalImageUrl() {
        if (cachedConfig != null) {
            return cachedConfig.defaultImages.horizontalDefaultImageInfo.imageUrl;
        }

        return "";
    }

    public String getVerticalImageUrl() {
        if (cachedConfig != null) {
            return cachedConfig.defaultImages.verticalDefaultImageInfo.imageUrl;
        }

        return "";
    }

    /**
     * -1 means no configuration has been loaded.
     */
    public long getSplashTimeoutMillis() {
        if (cachedConfig != null) {
            return cachedConfig.splashTimeoutDurationInMillis;
        }

        return -1;
    }

    /**
     * Each subscription runs the synchronous query.
     */
    public Observable<AdConfiguration> queryAdConfiguration(final TapAdConfig config) {
        return Observable.create(new ObservableOnSubscribe<AdConfiguration>() {
            @Override
            public void subscribe(ObservableEmitter<AdConfiguration> emitter) throws Exception {
                emitter.onNext(queryAdConfigurationSync(config));
                emitter.onComplete();
            }
        });
    }

    /**
     * Flags with a non-empty name and value are stored as an int if the value parses as one,
     * otherwise as a string. For example, "5" is stored as int 5, while "5.0" or "abc" is stored
     * as a string.
     */
    public final void applyFeatureFlags(List<FeatureFlag> featureFlags) {
        for (int i = 0; i < featureFlags.size(); i++) {
            FeatureFlag featureFlag = featureFlags.get(i);
            String name = featureFlag.name;
            String value = featureFlag.value;
            if (name.length() > 0 && value.length() > 0) {
                try {
                    int v = Integer.parseInt(value);
                    PreferenceStore.getInstance().putInt(name, v);
                } catch (Exception e) {
                    PreferenceStore.getInstance().putString(name, value);
                }
            }
        }
    }

    /**
     * Synchronized, so concurrent callers queue up; once the first succeeds, the rest return the
     * cached copy.
     */
    public synchronized AdConfiguration queryAdConfigurationSync(final TapAdConfig config) throws IOException, JSONException, ApiException {
        TapADLogger.d("queryAdConfigurationSync");

        if (configDisabled) {
            TapADLogger.e("configuration api is abnormal");

            return cachedConfig;
        }

        // A successful result is kept for the life of the instance; nothing shown clears it.
        if (cachedConfig != null) {
            TapADLogger.d("configuration got from memory cache");

            return cachedConfig;
        }

        ApiClient client = AdRequestClient.getInstance().getClient("TapAdSDK");

        Map<String, String> query = new HashMap<>();
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/plain; charset=utf-8");

        JSONObject json = new JSONObject();
        json.put("media_id", config.mMediaId);
        json.put("version", "3.16.3.41");
        json.put("version_code", 31603041);

        try {
            ResponseBean<AdConfiguration> responseBean = client.getParsedWithJson(
                    new http.ResponseType<ResponseBean<AdConfiguration>>() {
                    },
                    "/sdk-config/global_config",
                    query,
                    headers,
                    json);

            if (responseBean != null && responseBean.data != null) {
                cachedConfig = responseBean.data;

                // Flags are written before the whitelist is read, so a whitelist sent as a flag
                // named net_host_whitelist is the one parsed below.
                if (cachedConfig.featureFlags != null &&
                        cachedConfig.featureFlags.flags.size() > 0) {
                    applyFeatureFlags(cachedConfig.featureFlags.flags);
                }

                // No whitelist stored reads as an empty one. If the stored text is not a JSON
                // array, a JSONException leaves this method. By then cachedConfig is already set.
                String webSiteConfig = PreferenceStore.getInstance().get("net_host_whitelist", String.class, "[]");
                JSONArray webList = new JSONArray(webSiteConfig);
                UserAgentProvider.getInstance().setHostWhitelist(webList);

                TapADLogger.d("configuration fetched from network success");
            }

            failureCount.set(0);
        } catch (ApiException e) {
            TapADLogger.e("configuration fetched from network fail status code:" + e.statusCode);
            // Three 503 replies with no success between them count 1, 2 and 3, and then disable
            // the fetch. A 404 neither counts nor resets the count.
            if (e.statusCode >= 500 && e.statusCode < 600 && failureCount.addAndGet(1) >= 3) {
                configDisabled = true;
            }
        }

        // Null if no fetch has succeeded yet.
        return cachedConfig;
    }
}
