package network;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** The listeners of one network back end: each change runs those that are Runnables. */
public class NetworkListeners {
    private final Set<Object> listeners = new CopyOnWriteArraySet<>();

    public void notifyChange() {
        for (Object listener : listeners) {
            if (listener instanceof Runnable) ((Runnable) listener).run();
        }
    }

    public void addListener(Object listener) {
        listeners.add(listener);
    }

    public void removeListener(Object listener) {
        listeners.remove(listener);
    }

    public void unregisterAll() {
        listeners.clear();
    }
}
