/*
 * Builds a JSON description of the app and device for reports, reading fresh values from
 * PackageUtils on every toJson call.
 */
package app.report;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import utils.PackageUtils;

/** The device description sent with device reports. */
public class DeviceParams {
    private final Context context;

    public DeviceParams(Context context) {
        this.context = context;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // A null context gives an empty package name and network false, while the other fields
        // still come from PackageUtils.
        json.put("package", context == null ? "" : context.getPackageName());
        json.put("os_version", PackageUtils.getOsVersion());
        json.put("model", PackageUtils.getModel());
        json.put("brand", PackageUtils.getBrand());
        json.put("language", PackageUtils.getLanguage());
        json.put("network", context != null && PackageUtils.isNetworkAvailable(context));
        return json;
    }
}
