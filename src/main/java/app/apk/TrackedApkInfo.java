/*
 * Pairs a track identifier with ApkInfoDetails parsed from the "apk_info" field of a JSON object.
 */
package app.apk;

import com.tapsdk.tapad.model.entities.ApkInfoDetails;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ApkInfo包装类
 */
public class TrackedApkInfo {
    public final String trackId;
    public final ApkInfoDetails apkInfo;

    public TrackedApkInfo() throws JSONException {
        trackId = "";
        apkInfo = new ApkInfoDetails(new JSONObject());
    }

    public TrackedApkInfo(JSONObject apkObject) throws JSONException {
        // optString gives an empty string, not null, when "track_id" is absent.
        trackId = apkObject.optString("track_id");
        // getJSONObject throws JSONException if "apk_info" is missing or is not an object.
        apkInfo = new ApkInfoDetails(apkObject.getJSONObject("apk_info"));
    }
}
