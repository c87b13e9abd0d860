/*
 * Wraps one Baidu LocationClient built from the application context and set up with a lazily made
 * default option. start and stop check isStarted under a lock, so calling either twice is
 * harmless. Listeners are added to and removed from the client directly; setLocationOption stops a
 * running client and leaves restarting to the caller.
 */
package com.jalbenia.im.wemeeting.location.service;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * One location client for the whole app (App.locationService): screens register their listener,
 * start it, and stop it and unregister when they leave.
 */
public class LocationService {
    private final LocationClient client;
    /**
     * Guards construction, start and stop only; the listener and option methods do not take it.
     */
    private final Object lock = new Object();
    private LocationClientOption defaultOption;

    public LocationService(Context context) {
        synchronized (lock) {
            // The application context keeps the long-lived client from holding on to the activity
            // that created the service.
            client = new LocationClient(context.getApplicationContext());
            client.setLocOption(getDefaultLocationClientOption());
        }
    }

    public boolean registerListener(BDAbstractLocationListener listener) {
        if (listener == null) {
            // A null listener is refused with false and the client is left untouched.
            return false;
        }
        client.registerLocationListener(listener);
        return true;
    }

    public void unregisterListener(BDAbstractLocationListener listener) {
        if (listener != null) {
            client.unRegisterLocationListener(listener);
        }
    }

    /**
     * Options can only change while the client is stopped.
     */
    public boolean setLocationOption(LocationClientOption option) {
        if (option == null) {
            return false;
        }
        // The client is stopped and not restarted; call start again for the new option to be used.
        if (client.isStarted()) {
            client.stop();
        }
        client.setLocOption(option);
        return true;
    }

    /**
     * Baidu coordinates (bd09ll), one fix every 3 seconds.
     */
    public LocationClientOption getDefaultLocationClientOption() {
        // Made once and cached, so every call returns the same object and changes made to it are
        // shared.
        if (defaultOption == null) {
            defaultOption = new LocationClientOption();
            defaultOption.setCoorType(Utils.CoorType_BD09LL);
            // The scan span is in milliseconds: 3000 gives one fix every 3 seconds.
            defaultOption.setScanSpan(3000);
        }
        return defaultOption;
    }

    public void start() {
        synchronized (lock) {
            if (!client.isStarted()) {
                client.start();
            }
        }
    }

    public void stop() {
        synchronized (lock) {
            if (client.isStarted()) {
                client.stop();
            }
        }
    }
}
