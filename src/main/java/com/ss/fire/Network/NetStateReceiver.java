package com.ss.fire.Network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Connectivity broadcasts (below Android 5.0): each change runs the listeners that are Runnables. */
public class NetStateReceiver extends BroadcastReceiver {
    private final Set<Object> listeners = new CopyOnWriteArraySet<>();

    @Override
    public void onReceive(Context context, Intent intent) {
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
