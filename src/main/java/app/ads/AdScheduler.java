package app.ads;

import java.util.HashMap;
import java.util.Map;

/** When each named ad task last ran, so that a task waits out its cooldown before running again. */
public class AdScheduler {
    private static final Map<String, Long> lastRun = new HashMap<>();

    public static synchronized void resetTaskCooldown(String task) {
        lastRun.put(task, System.currentTimeMillis());
    }

    public static synchronized boolean isCooledDown(String task, long seconds) {
        Long last = lastRun.get(task);
        return last == null || System.currentTimeMillis() - last >= seconds * 1000;
    }
}
