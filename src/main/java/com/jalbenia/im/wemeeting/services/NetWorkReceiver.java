/*
 * A broadcast receiver with room for one listener: addListener replaces any earlier one and
 * removeListener drops it. On each broadcast it asks ConnectivityManager for the active network
 * and calls exactly one of the two callbacks.
 */
package com.jalbenia.im.wemeeting.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered in code for connectivity changes; tells its one listener whether the device is
 * online now.
 */
public class NetWorkReceiver extends BroadcastReceiver {

    public interface NetWorkListener {
        void onNetConnected();

        void onNetDisConnected();
    }

    private NetWorkListener listener;

    public void addListener(NetWorkListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener the broadcast is ignored and connectivity is not checked.
        if (listener == null) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No active network (null info) or a network that is not connected both count as offline.
        if (info != null && info.isConnected()) {
            listener.onNetConnected();
        } else {
            listener.onNetDisConnected();
        }
    }
}
