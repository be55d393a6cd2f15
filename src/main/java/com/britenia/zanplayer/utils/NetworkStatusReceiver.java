/*
 * Registers for CONNECTIVITY_ACTION broadcasts and turns each one into a listener call. When
 * LoginHelper reports a network it calls onNetworkChanged with the NetHelper label; otherwise it
 * calls onNetworkUnavailable. register and unregister wrap the Context calls, and a receiver must
 * be unregistered on the same context it was registered on.
 */
package com.britenia.zanplayer.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.util.NetHelper;

/** Tells its listener of connectivity changes after registration (the sticky first broadcast is skipped). */
public class NetworkStatusReceiver extends BroadcastReceiver {

    public interface INetworkChanged {
        void onNetworkUnavailable();

        void onNetworkChanged(String netType);
    }

    private final INetworkChanged listener;

    public NetworkStatusReceiver(INetworkChanged listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast() || listener == null) {
            return;
        }
        if (LoginHelper.isNetworkAvailable(context)) {
            listener.onNetworkChanged(NetHelper.getNetworkGeneration(context));
        } else {
            listener.onNetworkUnavailable();
        }
    }

    public static void register(Context context, NetworkStatusReceiver receiver) {
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void unregister(Context context, NetworkStatusReceiver receiver) {
        // unregisterReceiver throws IllegalArgumentException when the receiver was never
        // registered or was already removed; that case is ignored, so calling unregister twice is
        // harmless.
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
        }
    }
}
