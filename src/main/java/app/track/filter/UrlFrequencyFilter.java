/*
 * Samples tracking messages by their url field and keeps the first message, then one in ten, for
 * each distinct HTTP url. Per-url counts live in an instance map.
 */
package app.track.filter;

import http.UrlBuilder;

import com.tapsdk.tapad.internal.tracker.experiment.entities.ExpTrackMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class UrlFrequencyFilter implements MessageFilter {

    public final Map<String, AtomicInteger> urlCounts = new HashMap<String, AtomicInteger>();

    @Override
    public boolean accept(ExpTrackMessage msg) {
        if (msg.logContentsMap.containsKey("url")) {
            final String url = msg.logContentsMap.get("url");
            if (UrlBuilder.isHttpUrl(url)) {
                if (!urlCounts.containsKey(url)) {
                    urlCounts.put(url, new AtomicInteger(1));
                    return true;
                }

                AtomicInteger found = urlCounts.get(url);
                // On repeats the stored count goes 2, 3 and so on, so the 1st, 11th and 21st
                // message for a url pass. Non-HTTP or url-less messages fail.
                return found != null && found.incrementAndGet() % 10 == 1;
            }
        }

        return false;
    }
}
