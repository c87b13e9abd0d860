/*
 * Int settings in the app's default shared preferences, reached through App.context so callers
 * pass no Context; a missing key reads as 0 unless a default is given.
 */
package com.jalbenia.im.wemeeting.utils;

import android.preference.PreferenceManager;

import com.jalbenia.im.wemeeting.App;

/**
 * App-wide settings kept in the default preferences, e.g. the chosen server environment.
 */
public class PreferenceUtil {

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static int getInt(String key, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(App.context).getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(App.context).edit().putInt(key, value).apply();
    }
}
