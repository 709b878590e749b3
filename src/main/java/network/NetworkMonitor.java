/*
 * Process-wide network change watcher that sends listener registration to one of two back ends
 * chosen by API level. init must run first: below Android 5.0 it registers a NetStateReceiver for
 * connectivity broadcasts, otherwise it creates a NetworkChangeCallback and registers it with
 * ConnectivityManager. addListener, removeListener and unregisterAll repeat the same version test
 * and delegate to whichever back end init set up.
 */
package network;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.Build;

import com.ss.fire.Network.NetStateReceiver;

public class NetworkMonitor {
    public Application application;
    public ConnectivityManager connectivityManager;
    /**
     * Used only below Android 5.0; on newer systems the callback path is taken instead.
     */
    public NetStateReceiver stateReceiver = new NetStateReceiver();
    /**
     * Stays null until init runs on Android 5.0 or later, so the listener methods there need init
     * called first.
     */
    public NetworkChangeCallback networkCallback;

    public static NetworkMonitor getInstance() {
        return SingletonHolder.get();
    }

    public NetworkMonitor() {}

    /**
     * Holder class; INSTANCE is created when this class is first initialised, on the first
     * getInstance call.
     */
    public static class SingletonHolder{
        public static NetworkMonitor INSTANCE = new NetworkMonitor();
        public static NetworkMonitor get(){
            return INSTANCE;
        }
    }

    public Application getApplication() {
        return this.application;
    }

    public ConnectivityManager getConnectivityManager() {
        return this.connectivityManager;
    }

    // 低于 Android 5.0 使用广播监听网络变化，否则使用 NetworkCallback
    public void init(Application application) {
        this.application = application;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            application.registerReceiver(stateReceiver, filter);
        }else{
            networkCallback = new NetworkChangeCallback();
            // A request built with no capabilities or transports added.
            NetworkRequest request = new NetworkRequest.Builder().build();
            connectivityManager = (ConnectivityManager) application.getSystemService(Application.CONNECTIVITY_SERVICE);
            // getSystemService may return null; then no callback is registered, though
            // networkCallback is still set.
            if (connectivityManager != null) {
                connectivityManager.registerNetworkCallback(request, networkCallback);
            }
        }
    }

    public void unregisterAll() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            stateReceiver.unregisterAll();
        }else{
            networkCallback.unregisterAll();
        }
    }

    public void addListener(Object listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            stateReceiver.addListener(listener);
        }else{
            networkCallback.addListener(listener);
        }
    }

    public void removeListener(Object listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            stateReceiver.removeListener(listener);
        }else{
            networkCallback.removeListener(listener);
        }
    }
}
