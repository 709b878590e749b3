/*
 * Event binds an event id. Each report call queues work on the singleton's one executor, so
 * reports are posted one at a time, in the order they were submitted, and off the caller's thread.
 */
package report;

import com.tapsdk.tapad.internal.utils.TapADLogger;

import core.AdRequestClient;
import reportdata.ReportBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Sends event reports to the ad server's /report/event path on a background thread. */
public class ReportManager {
    private static final ReportManager INSTANCE = new ReportManager();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ReportManager getInstance() {
        return INSTANCE;
    }

    public Event event(int eventId) {
        return new Event(eventId);
    }

    public class Event {
        private final int eventId;

        Event(int eventId) {
            this.eventId = eventId;
        }

        public void report(ReportBuilder builder) {
            executor.execute(() -> {
                try {
                    // This writes event_id into the caller's own builder, on the worker thread and
                    // after report has returned. A failed put or post is only logged and is not
                    // retried.
                    builder.fields.put("event_id", eventId);
                    AdRequestClient.getInstance().getClient("TapAdSDK").postJson("/report/event", builder.fields);
                } catch (Exception e) {
                    TapADLogger.w("report " + eventId + " failed: " + e);
                }
            });
        }
    }
}
