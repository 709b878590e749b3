/*
 * Queues tracking requests as handler messages on a given looper and sends each as an HTTP GET
 * through the AdRecord api service. A failed payload may be requeued, depending on its retry
 * count. Each send method wraps its arguments in a TrackingPayload. handleMessage passes it to
 * retryLater, which makes the network call on the looper's thread.
 */
package exposure;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.tapsdk.tapad.model.entities.PayloadItem;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.error.ApiException;
import app.tracking.TrackingPayload;
import net.ellazo.ApiClient;
import core.AdRequestClient;
import http.UrlBuilder;

public class TrackHandler extends Handler {
    public static final String HANDLER_TAG = "TapADTrackerHandler";
    /**
     * Both codes equal 1, so handleMessage treats a message with either code as a report.
     */
    public static final int MSG_REPORT = 1;
    public static final int MSG_TRACK = 1;

    public TrackHandler(Looper looper) {
        super(looper);
    }

    public void send(String url, Map<String, String> extras) {
        this.sendMessage(Message.obtain(this, MSG_REPORT, new TrackingPayload(url, extras)));
    }

    public void sendWithEntities(String url, Map<String, String> extras, List<PayloadItem> items) {
        this.sendMessage(Message.obtain(this, MSG_REPORT, new TrackingPayload(url, extras, items)));
    }

    public void sendWithExtras(String url, Map<String, String> extras, List<PayloadItem> items, Map<String, String> params) {
        this.sendMessage(Message.obtain(this, MSG_REPORT, new TrackingPayload(url, extras, items, params)));
    }

    // on failure, requeue the payload unless it was already retried
    public void retryLater(TrackingPayload payload) {
        // sendRecord runs first. A requeue needs it to fail and incrementCount() to return a value
        // below 1; the requeued message comes back through handleMessage.
        if (!sendRecord(payload) && payload.incrementCount() < 1) {
            this.sendMessage(Message.obtain(this, MSG_REPORT, payload));
        }
    }

    /**
     * Builds the url from the payload name, then extras, then params, as query parameters through
     * UrlBuilder.build, and turns items into request headers. IOException or ApiException yields
     * false; other exceptions reach the catch in handleMessage.
     */
    public final boolean sendRecord(TrackingPayload payload) {
        final ApiClient api = AdRequestClient.getInstance().getClient("AdRecord");

        try {
            String url = payload.name;

            if (payload.extras != null) {
                url = UrlBuilder.build(url, payload.extras);
            }

            if (payload.params != null) {
                url = UrlBuilder.build(url, payload.params);
            }

            Log.d("TapADTracker", "url:" + url);

            final Map<String, String> headerMap = new HashMap<String, String>();

            if (payload.items != null && payload.items.size() > 0) {
                headerMap.putAll(UrlBuilder.buildEntityParams(payload.items));
            }

            api.getStringWithHeaders(url, null, headerMap);
            return true;

        } catch (IOException | ApiException e) {
            return false;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Catching Exception keeps one bad payload from ending message processing on the looper
        // thread.
        try {
            if (msg.what == MSG_REPORT && msg.obj instanceof TrackingPayload) {
                retryLater((TrackingPayload) msg.obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
