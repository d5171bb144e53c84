/*
 * Each broadcast triggers a fresh availability check against the application context, whatever the
 * intent says. The true or false result goes to every registered listener in turn, on the thread
 * that runs onReceive.
 */
package com.lorlevik.thingbrowser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Receives connectivity changes (register it for ConnectivityManager.CONNECTIVITY_ACTION) and
 * tells its listeners whether a network connection is available. The broadcast that arrives on
 * registration reports the current state.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    private static final TGXLogger log = new TGXLogger(NetworkStateReceiver.class);

    @FunctionalInterface
    public interface Listener {
        void onNetworkStateChanged(boolean hasConnection);
    }

    private final Context context;
    /**
     * Copy-on-write lets a listener add or remove itself, even inside onNetworkStateChanged,
     * without disturbing the loop in onReceive. A listener added twice is kept once.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();

    public NetworkStateReceiver(Context context) {
        // Only the application context is kept, so the receiver holds no activity.
        this.context = context.getApplicationContext();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context receiverContext, Intent intent) {
        // The intent is not read; availability is queried again, so each broadcast reports the
        // state at that moment.
        final boolean hasConnection = TGXUtils.isNetworkAvailable(context);
        log.log(Log.DEBUG, "Network connection available: %s", hasConnection);
        for (Listener listener : listeners) {
            listener.onNetworkStateChanged(hasConnection);
        }
    }
}
