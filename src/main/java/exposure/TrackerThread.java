/*
 * Runs a HandlerThread that creates its TrackHandler on its own looper once the looper is
 * prepared. Each tracking call is forwarded to that handler as send, sendWithEntities or
 * sendWithExtras, chosen from the arguments. Until onLooperPrepared has run, handler is null and
 * every call returns without sending.
 */
package exposure;

import android.os.HandlerThread;

import com.tapsdk.tapad.model.entities.PayloadItem;

import java.util.List;
import java.util.Map;

public class TrackerThread extends HandlerThread {
    public TrackHandler handler;

    public TrackerThread(String name) {
        super(name, NORM_PRIORITY);
    }

    /**
     * Sends the given string as an event with null params.
     */
    public void track(String trackUrl) {
        postEvent(trackUrl, null);
    }

    public void postEvent(String eventName, Map<String, String> params) {
        if (handler == null) {
            return;
        }

        handler.send(eventName, params);
    }

    public void trackWithItems(String eventName,
                               Map<String, String> params,
                               List<PayloadItem> interactions) {
        if (handler == null) {
            return;
        }

        if (interactions == null || interactions.size() == 0) {
            postEvent(eventName, params);
            return;
        }

        handler.sendWithEntities(eventName, params, interactions);
    }

    public void trackWithItemsAndParams(String eventName,
                                        Map<String, String> params,
                                        List<PayloadItem> interactions,
                                        Map<String, String> paramsMap) {
        if (handler == null) {
            return;
        }

        if (paramsMap == null || paramsMap.size() == 0) {
            trackWithItems(eventName, params, interactions);
            return;
        }

        handler.sendWithExtras(eventName, params, interactions, paramsMap);
    }

    @Override
    public void onLooperPrepared() {
        super.onLooperPrepared();
        // Built here, not in the constructor, because getLooper can return a looper only after the
        // thread has started and prepared it.
        handler = new TrackHandler(getLooper());
    }
}
