package events;

import java.util.Map;

/** Asks the download presenter of the ad under "ad_info" to retry its download. */
public class RetryDownloadEvent {
    private final Map<String, Object> data;

    public RetryDownloadEvent(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
