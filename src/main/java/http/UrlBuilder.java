package http;

import android.net.Uri;

import com.tapsdk.tapad.model.entities.PayloadItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UrlBuilder {
    /** The URL with each entry appended as an encoded query parameter; unchanged for null or empty. */
    public static String build(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> e : params.entrySet()) {
            builder.appendQueryParameter(e.getKey(), e.getValue());
        }
        return builder.build().toString();
    }

    /** The items as header names and values. */
    public static Map<String, String> buildEntityParams(List<PayloadItem> items) {
        Map<String, String> headers = new HashMap<>();
        for (PayloadItem item : items) {
            headers.put(item.key, item.value);
        }
        return headers;
    }

    public static boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }
}
