/*
 * Looks for an open id first in the profile JSON and then in a cached account JSON in
 * SharedPreferences. Returns "" when neither has one.
 */
package ad.info;

import android.content.Context;
import android.content.SharedPreferences;

import core.AppContext;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenIdProvider {

    private OpenIdProvider() {
    }

    public static OpenIdProvider getInstance() {
        return Holder.instance;
    }

    private static class Holder {

        private static OpenIdProvider instance = new OpenIdProvider();
    }

    /**
     * optString gives "" when the key is missing, and input that cannot be parsed also gives "".
     */
    private String parseOpenId(String cachedAccount) {
        String openId = "";
        try {
            JSONObject object = new JSONObject(cachedAccount);
            openId = object.optString("openid");
        } catch (Throwable throwable) {
            return openId;
        }
        return openId;
    }

    public String getOpenId() {
        String openId = "";

        //从profile缓存获取
        try {
            // An empty profile string makes this constructor throw JSONException. It is swallowed
            // so that the fallback below runs.
            JSONObject profileJson = new JSONObject(ProfileReader.getCurrentProfileJson());
            if (profileJson.has("openid")) {
                openId = profileJson.getString("openid");
            }

        } catch (JSONException jsonException) {

        }

        // Runs only when the profile had no open id. A missing taptap_account entry reads as "",
        // which parseOpenId turns into "". Any Throwable, such as a null context, also leaves
        // openId empty.
        if (openId == null || openId.length() == 0) {
            try {
                SharedPreferences tapSp = AppContext.context.getSharedPreferences("taptap_sharepreference", Context.MODE_PRIVATE);
                String cachedAccount = tapSp.getString("taptap_account", "");
                openId = parseOpenId(cachedAccount);
            } catch (Throwable e) {

            }
        }
        return openId;
    }
}
