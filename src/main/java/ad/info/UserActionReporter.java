/*
 * Builds one report from the media config, app details, a snapshot of device properties and a
 * batch of user actions. It posts this to the user_activities report path and returns a reactive
 * source of the response's data field. Device values come from PackageUtils, DeviceIdManager,
 * OpenIdProvider and InstalledPackages. oaid and taptap_id are sent as empty strings, and both
 * system times as 0.
 */
package ad.info;

import net.ellazo.ApiClient;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.UserAction;
import com.tapsdk.tapad.internal.network.ResponseBean;
import com.tapsdk.tapad.model.entities.UserActionResult;

import core.AdRequestClient;
import core.AppContext;

import device.DeviceIdManager;
import utils.PackageUtils;

import http.ResponseType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import io.reactivex.Observable;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserActionReporter {

    public UserActionReporter() {
    }

    /**
     * A JSONException stops building at the failing put, and the partial body is still sent
     * without the later fields.
     */
    public Observable<UserActionResult> reportUserActions(UserAction[] userActionArray, TapAdConfig tapAdConfig) {

        ApiClient client = AdRequestClient.getInstance().getClient("TapAdSDK");
        JSONObject json = new JSONObject();
        try {
            json.put("api_version", "1");
            JSONObject mediaJson =  new JSONObject();
            mediaJson.put("media_id", tapAdConfig.mMediaId);
            // A new random UUID is used on each call, so two reports of the same actions carry
            // different request ids.
            json.put("request_id", UUID.randomUUID());

            JSONObject appJson = new JSONObject();
            appJson.put("package_name", PackageUtils.getPackageName(
              AppContext.context));
            appJson.put("app_version", PackageUtils.getVersionName(
                    AppContext.context));
            if (tapAdConfig.gameChannel != null && tapAdConfig.gameChannel.length() > 0) {
                appJson.put("channel", tapAdConfig.gameChannel);
            }

            // Nests app inside media, giving {"media_id":…, "app":{package_name, app_version,
            // channel?}}. channel is present only when gameChannel is non-empty.
            mediaJson.put("app", appJson);
            json.put("media", mediaJson);

            JSONObject deviceJson = new JSONObject();
            deviceJson.put("os_type", 1);
            deviceJson.put("os_version", PackageUtils.getOsVersion());
            deviceJson.put("model", PackageUtils.getModel());
            deviceJson.put("brand", PackageUtils.getBrand());

            int[] screenSize = PackageUtils.getScreenSize(AppContext.context);
            // Index 0 is sent as the width and index 1 as the height.
            deviceJson.put("screen_width", screenSize[0]);
            deviceJson.put("screen_height", screenSize[1]);

            String imei = "";
            // With phone-state access, the IMEI that is read is always sent, even when empty.
            // Otherwise the developer-supplied IMEI is sent only when it is non-empty.
            if (tapAdConfig.mCustomController.isCanUsePhoneState()) {
                imei = PackageUtils.getImei(AppContext.context);
                deviceJson.put("imei", imei);
            } else {
                imei = tapAdConfig.mCustomController.getDevImei();
                if (imei != null && imei.length() > 0) {
                    deviceJson.put("imei", imei);
                }
            }

            String androidId = PackageUtils.getAndroidId(AppContext.context, tapAdConfig);
            deviceJson.put("android_id", androidId);
            deviceJson.put("oaid", "");
            String deviceId = DeviceIdManager.INSTANCE.getDeviceId();
            deviceJson.put("device_id", deviceId);
            deviceJson.put("taptap_id", "");

            deviceJson.put("language", PackageUtils.getLanguage());
            // 2 for a tablet, 1 otherwise.
            int deviceType = PackageUtils.isTablet(AppContext.context) ? 2 : 1;
            deviceJson.put("device_type", deviceType);
            deviceJson.put("country", PackageUtils.getCountry());

            deviceJson.put("device_name", PackageUtils.getDeviceName());
            deviceJson.put("physical_memory_byte", PackageUtils.getPhysicalMemory());
            deviceJson.put("system_update_time", 0);
            deviceJson.put("system_boot_time", 0);

            String openId = OpenIdProvider.getInstance().getOpenId();
            // tap_open_id is left out when no open id is found.
            if (openId != null && openId.length() > 0) {
                deviceJson.put("tap_open_id", openId);
            }
            String[] packageArray = InstalledPackages.getInstance().getCachedPackageArray();
            // Sent as one string made by Arrays.toString, for example "[a.b, c.d]", and left out
            // when the cached array is empty.
            if (packageArray.length > 0) {
                deviceJson.put("installed_package", Arrays.toString(packageArray));
            }
            json.put("device", deviceJson);

            JSONArray userActionJson = new JSONArray();
            for (int i = 0; i < userActionArray.length; i++) {
                UserAction userAction = userActionArray[i];
                // Null entries are skipped, so an array of only nulls sends an empty user_action
                // list.
                if (userAction == null) {
                    continue;
                }
                JSONObject item = new JSONObject();
                item.put("action_type", userAction.actionType);
                item.put("action_time", userAction.actionTime);
                item.put("amount", userAction.amount);
                item.put("is_win", userAction.winStatus);

                userActionJson.put(item);
            }
            json.put("user_action", userActionJson);


        } catch (JSONException e) {

        }

        // Empty query and header maps are passed, and the mapping unwraps ResponseBean.data, which
        // may be null.
        return client.observeParsedWithJson(new ResponseType<ResponseBean<UserActionResult>>() {

                        },
                        "/user_activities/report",
                        new HashMap<String, String>(), new HashMap<String, String>(), json)
                .map(new Function<ResponseBean<UserActionResult>, UserActionResult>() {
                    @Override
                    public UserActionResult apply(ResponseBean<UserActionResult> responseBean) throws Exception {
                        return responseBean.data;
                    }
                });
    }
}
