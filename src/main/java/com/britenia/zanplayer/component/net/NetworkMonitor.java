/*
 * Tracks the current APN and tells registered listeners when it changes. init registers a
 * connectivity broadcast receiver on the application context. Each broadcast re-reads the active
 * network, and update swaps the stored value under the lock. It then calls one listener method per
 * listener, chosen from the old and new values. Until init runs, the value stays NO_NETWORK.
 */
package com.britenia.zanplayer.component.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.britenia.zanplayer.base.ZanplayerApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Watches connectivity and tells its listeners when the APN changes. */
public class NetworkMonitor {

    public interface ConnectivityChangeListener {
        void onConnected(APN apn);

        void onDisconnected(APN apn);

        void onConnectivityChanged(APN oldApn, APN newApn);
    }

    private static final NetworkMonitor INSTANCE = new NetworkMonitor();
    /**
     * Copy-on-write, so listeners can be added while a notification runs without a
     * ConcurrentModificationException.
     */
    private final List<ConnectivityChangeListener> listeners = new CopyOnWriteArrayList<>();
    private APN apn = APN.NO_NETWORK;
    private boolean registered;

    public static NetworkMonitor getInstance() {
        return INSTANCE;
    }

    /** Starts watching; later calls do nothing. */
    public static void init() {
        INSTANCE.start(ZanplayerApplication.getApplicationInstance());
    }

    private synchronized void start(Context context) {
        if (registered) {
            return;
        }
        // Set first, so repeated init calls return early and the receiver is registered at most
        // once.
        registered = true;
        // Read once at start, so the first broadcast notifies only if the state has changed since
        // then.
        apn = currentApn(context);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                update(currentApn(c));
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void addConnectivityChangeListener(ConnectivityChangeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private void update(APN now) {
        APN old;
        synchronized (this) {
            old = apn;
            apn = now;
        }
        // Repeated broadcasts with the same APN notify nobody.
        if (old == now) {
            return;
        }
        // Listeners run outside the lock, on the thread that delivers the broadcast. Wi-Fi to
        // mobile calls onConnectivityChanged(WIFI, MOBILE). Mobile to none calls
        // onDisconnected(MOBILE), passing the lost APN. None to Wi-Fi calls onConnected(WIFI).
        for (ConnectivityChangeListener l : listeners) {
            if (now == APN.NO_NETWORK) {
                l.onDisconnected(old);
            } else if (old == APN.NO_NETWORK) {
                l.onConnected(now);
            } else {
                l.onConnectivityChanged(old, now);
            }
        }
    }

    private static APN currentApn(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing service, no active network, or a network not yet connected all count as
        // NO_NETWORK.
        if (info == null || !info.isConnected()) {
            return APN.NO_NETWORK;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return APN.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return APN.MOBILE;
            // Any type other than Wi-Fi or mobile maps to OTHER.
            default:
                return APN.OTHER;
        }
    }
}
