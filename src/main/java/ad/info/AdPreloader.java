/*
 * Sends a blocking preload request carrying the device id, the media id and a list of track ids,
 * and returns the data of the parsed response.
 */
package ad.info;

import net.ellazo.ApiClient;

import net.error.ApiException;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.internal.network.ResponseBean;
import com.tapsdk.tapad.model.entities.AdExpoResult;

import core.AdRequestClient;

import device.DeviceIdManager;

import http.ResponseType;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdPreloader {
    public AdPreloader() {
    }

    public AdExpoResult preloadAds(TapAdConfig config, List<String> trackIds)
            throws JSONException, ApiException, IOException, NullPointerException {
      ApiClient client = AdRequestClient.getInstance().getClient("TapAdSDK");
        HashMap<String, String> queries = new HashMap<>();
        HashMap<String, String> headers = new HashMap<>();
        JSONObject json = new JSONObject();
        try {
            json.put("device_id", DeviceIdManager.INSTANCE.getDeviceId());
            json.put("media_id", config.mMediaId);
            JSONArray trackIdArray = new JSONArray();
            // Track ids keep list order, for example ["a","b"]. An empty list sends an empty
            // array. A JSONException is printed and the partial body is still sent.
            for (int i = 0; i < trackIds.size(); i++) {
                trackIdArray.put(trackIds.get(i));
            }
            json.put("track_id", trackIdArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ResponseBean<AdExpoResult> response = client.getParsedWithJson(new ResponseType<ResponseBean<AdExpoResult>>
                        () {
                }
                , "/ad-config/pre_load", queries, headers, json);

        // A null response makes requireNonNull throw NullPointerException, while a null data field
        // is returned as null. The queries and headers maps are sent empty.
        return Objects.requireNonNull(response).data;
    }
}
