package network;

import android.net.ConnectivityManager;
import android.net.Network;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Network callbacks (Android 5.0 on): each gained or lost network runs the listeners that are Runnables. */
public class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    private final Set<Object> listeners = new CopyOnWriteArraySet<>();

    @Override
    public void onAvailable(Network network) {
        notifyListeners();
    }

    @Override
    public void onLost(Network network) {
        notifyListeners();
    }

    private void notifyListeners() {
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
