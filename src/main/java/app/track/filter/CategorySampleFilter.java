/*
 * Samples tracking messages per category and per identity key. The first message for each key
 * passes, and after that one in every 100/ratio. Only four categories are tracked. The category
 * picks both a counter map and the list of fields whose values, joined by underscores, form the
 * key. Counts live in static maps, so every instance shares them.
 */
package app.track.filter;

import com.tapsdk.tapad.internal.tracker.experiment.entities.ExpTrackMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class CategorySampleFilter implements MessageFilter {

    public static final int DEFAULT_SAMPLE_RATIO = 10;
    /**
     * One counter map per tracked category, keyed by the joined field values. A category missing
     * here makes accept return false.
     */
    public static final Map<String, Map<String, AtomicInteger>> categoryCounters = new HashMap<String, Map<String, AtomicInteger>>();
    public static final Map<String, List<String>> categoryKeys = new HashMap<String, List<String>>();

    static {
        categoryCounters.put("sdk_download", new HashMap<String, AtomicInteger>());
        categoryCounters.put("sdk_ads_filling", new HashMap<String, AtomicInteger>());
        categoryCounters.put("sdk_installer", new HashMap<String, AtomicInteger>());
        categoryCounters.put("internal_web_view_exception", new HashMap<String, AtomicInteger>());

        categoryKeys.put("sdk_download", Arrays.asList("track_id", "code"));
        categoryKeys.put("sdk_ads_filling", Arrays.asList("space_id", "code"));
        categoryKeys.put("sdk_installer", Arrays.asList("space_id", "track_id", "code"));
        categoryKeys.put("internal_web_view_exception", Arrays.asList("track_id"));
    }

    @Override
    public boolean accept(ExpTrackMessage msg) {
        final Map<String, String> message = msg.logContentsMap;
        // A null map or a missing category becomes the empty string, which findCounters does not
        // match.
        final String category = message != null && message.containsKey("category") ? message.get("category") : "";

        final Map<String, AtomicInteger> counters = findCounters(category);
        if (counters != null) {
            final String key = buildKey(message);

            // The first message for a key passes before the ratio is read, so even a ratio of 0
            // lets it through. An empty key is never stored, so its counter below is null and the
            // message fails.
            if (key.length() > 0 && !counters.containsKey(key)) {
                counters.put(key, new AtomicInteger(1));
                return true;
            }

            final AtomicInteger counter = counters.get(key);
            // parse sample rate
            int ratio = readSampleRatio(message);

            if (ratio == 0 || ratio > 100) {
                return false;
            }

            // This is integer division. Ratio 10 gives interval 10, so counts 11, 21 and so on
            // pass. Ratio 30 gives 3, and ratio 100 gives 1, which passes every message.
            final int reportInterval = 100 / ratio;
            if (counter != null) {
                int count = counter.incrementAndGet();

                if (reportInterval == 0) {
                    return false;
                } else if (1 == reportInterval) {
                    return true;
                } else {
                    return count % reportInterval == 1;
                }
            }
        }

        return false;
    }

    /**
     * Joins the category's field values with underscores; for example, track_id t7 and code 500
     * give t7_500. Any missing or empty field returns the empty key.
     */
    public final String buildKey(Map<String, String> message) {
        final String category = message.get("category");

        if (category == null || category.length() == 0 || !categoryKeys.containsKey(category)) {
            return "";
        }

        final List<String> keys = categoryKeys.get(category);
        final StringBuilder sb = new StringBuilder();

        if (keys == null) {
            return "";
        }

        for (int i = 0; i < keys.size(); i++) {
            final String key = keys.get(i);

            if (key == null || key.length() == 0) {
                return "";
            }

            if (!message.containsKey(key)) {
                return "";
            }

            final String val = message.get(key);

            if (val == null || val.length() == 0) {
                return "";
            }

            if (sb.length() != 0) {
                sb.append("_");
            }

            sb.append(val);
        }

        return sb.toString();
    }

    public final Map<String, AtomicInteger> findCounters(String category) {
        return categoryCounters.containsKey(category) ? categoryCounters.get(category) : null;
    }

    /**
     * Falls back to DEFAULT_SAMPLE_RATIO when the field is absent, empty, not a number or outside
     * 0..100.
     */
    public final int readSampleRatio(Map<String, String> msg) {
        int ratio = DEFAULT_SAMPLE_RATIO;

        if (msg.containsKey("sample_ratio")) {
            try {
                final String ratioText = msg.get("sample_ratio");
                if (ratioText != null && ratioText.length() > 0) {
                    final int parsed = Integer.parseInt(ratioText);

                    // values outside 0..100 fall back to the default
                    if (parsed >= 0 && parsed <= 100) {
                        ratio = parsed;
                    }
                }
            } catch (Throwable t) { /* ignored */ }
        }
        return ratio;
    }
}
