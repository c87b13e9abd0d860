package com.jalbenia.im.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The id of this installation, sent as deviceToken when the chat socket opens. It is made once,
 * at random, and kept in the app's preferences, so every DeviceUUID built afterwards returns the
 * same id.
 */
public class DeviceUUID {

    private static final String PREFS_FILE = "device_id";
    private static final String PREFS_KEY = "device_uuid";

    private final UUID deviceUuid;

    public DeviceUUID(Context context) {
        synchronized (DeviceUUID.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            String stored = prefs.getString(PREFS_KEY, null);
            if (stored != null) {
                deviceUuid = UUID.fromString(stored);
            } else {
                deviceUuid = UUID.randomUUID();
                prefs.edit().putString(PREFS_KEY, deviceUuid.toString()).commit();
            }
        }
    }

    public UUID getDeviceUuid() {
        return deviceUuid;
    }
}
