package network;

import android.net.ConnectivityManager;
import android.net.Network;

/** Network callbacks (Android 5.0 on): each gained or lost network runs the listeners that are Runnables. */
public class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    private final NetworkListeners listeners = new NetworkListeners();

    @Override
    public void onAvailable(Network network) {
        listeners.notifyChange();
    }

    @Override
    public void onLost(Network network) {
        listeners.notifyChange();
    }

    public void addListener(Object listener) {
        listeners.addListener(listener);
    }

    public void removeListener(Object listener) {
        listeners.removeListener(listener);
    }

    public void unregisterAll() {
        listeners.unregisterAll();
    }
}
