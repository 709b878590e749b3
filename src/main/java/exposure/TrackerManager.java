/*
 * Routes ad tracking events to one background TrackerThread, picking its track, postEvent,
 * trackWithItems or trackWithItemsAndParams call by which of the event name, parameter map,
 * interaction list and extra map are present. The list methods loop over names and hand each to a
 * single-event method, and the single-event methods drop null or empty names. The thread is a
 * static field started in a static initializer, so every TrackerManager shares it. Events sent
 * before that thread has prepared its looper are dropped by TrackerThread.
 */
package exposure;

import com.tapsdk.tapad.model.entities.InteractionInfo;
import com.tapsdk.tapad.model.entities.PayloadItem;

import java.util.List;
import java.util.Map;

import utils.ListUtils;

public class TrackerManager {

    public TrackerManager() {

    }

    /**
     * Returns the instance built when InstanceHolder is first loaded. The public constructor still
     * allows other instances, and they share the same static thread.
     */
    public static TrackerManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * With no interactions, every name goes through trackEventsWithParams. Otherwise each name
     * goes through trackEventWithItems with the same params and list.
     */
    public void dispatchEvents(List<String> eventNames, Map<String, String> params, List<PayloadItem> interactions) {
        if (interactions == null || interactions.size() == 0) {
            trackEventsWithParams(eventNames, params);
            return;
        }

        for (String eventName : eventNames) {
            trackEventWithItems(eventName, params, interactions);
        }
    }

    public void trackEvent(String eventName) {
        if (eventName == null || eventName.length() == 0) {
            return;
        }

        trackerThread.track(eventName);
    }

    public final void trackEventWithParams(String eventName, Map<String, String> params) {
        if (eventName == null || eventName.length() == 0) {
            return;
        }

        // A null or empty map becomes a bare track call, which TrackerThread turns into postEvent
        // with null params.
        if (params == null || params.size() == 0) {
            trackerThread.track(eventName);
            return;
        }

        trackerThread.postEvent(eventName, params);
    }

    public void trackEventWithItems(String eventName,
                                    Map<String, String> params,
                                    List<PayloadItem> interactions) {
        if (eventName == null || eventName.length() == 0) {
            return;
        }

        // With no interactions, params are posted as they are, even when null or empty.
        if (interactions == null || interactions.size() == 0) {
            trackerThread.postEvent(eventName, params);
            return;
        }

        trackerThread.trackWithItems(eventName, params, interactions);
    }

    public final void trackEvents(List<String> eventNames) {
        if (eventNames == null || eventNames.isEmpty()) {
            return;
        }

        for (String event : eventNames) {
            trackEvent(event);
        }
    }

    public void trackEventWithItemsAndParams(String eventName,
                                             Map<String, String> params,
                                             List<PayloadItem> interactions,
                                             Map<String, String> paramsMap) {
        if (eventName == null || eventName.length() == 0) {
            return;
        }

        // With no extras, this reduces to trackWithItems.
        if (paramsMap == null || paramsMap.size() == 0) {
            trackerThread.trackWithItems(eventName, params, interactions);
            return;
        }

        trackerThread.trackWithItemsAndParams(eventName, params, interactions, paramsMap);
    }

    public void trackInteractionEvents(List<String> eventNames,
                                       InteractionInfo info,
                                       List<PayloadItem> interactions) {

        if (!isValidInfo(info)) {
            return;
        }

        // The name list passes through ListUtils.withActionType with click area 3 before dispatch. The info
        // object is only null-checked.
        List<String> result = ListUtils.withActionType(eventNames, 3);
        if (interactions == null || interactions.size() == 0) {
            trackEvents(result);
            return;
        }

        // Params are null on this path, so trackEventWithItems hands null params to the thread.
        dispatchEvents(result, null, interactions);
    }

    public void trackEventsWithParams(List<String> eventNames, Map<String, String> params) {
        if (eventNames == null || eventNames.isEmpty()) {
            return;
        }

        for (String eventName : eventNames) {
            trackEventWithParams(eventName, params);
        }
    }

    public void trackEventsWithItemsAndParams(List<String> eventNames,
                                              Map<String, String> params,
                                              List<PayloadItem> interactions,
                                              Map<String, String> paramsMap) {
        // With no extras, the whole list goes through dispatchEvents. With extras, each name is
        // sent on its own with all four arguments.
        if (paramsMap == null || paramsMap.size() == 0) {
            dispatchEvents(eventNames, params, interactions);
            return;
        }

        for (String eventName : eventNames) {
            trackEventWithItemsAndParams(eventName, params, interactions, paramsMap);
        }
    }

    public boolean isValidInfo(InteractionInfo info) {
        return info != null;
    }

    public static class InstanceHolder {
        public static TrackerManager instance = new TrackerManager();
    }

    /**
     * One thread for all instances, started once at class initialization. Its handler exists only
     * after that thread has prepared its looper.
     */
    public static TrackerThread trackerThread = new TrackerThread("TapADTracker_Thread");

    static {
        trackerThread.start();
    }
}
