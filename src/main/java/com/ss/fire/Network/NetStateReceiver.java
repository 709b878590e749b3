/*
 * A broadcast receiver that passes every broadcast it gets on to its NetworkListeners, together
 * with ways to add and remove listeners.
 */
package com.ss.fire.Network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import network.NetworkListeners;

/** Connectivity broadcasts (below Android 5.0): each change runs the listeners that are Runnables. */
public class NetStateReceiver extends BroadcastReceiver {
    private final NetworkListeners listeners = new NetworkListeners();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not examined, so any broadcast this receiver is registered for notifies
        // all listeners.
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
