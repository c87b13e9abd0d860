// Stand-in for the Xiaomi MiPush SDK (not served by any registry): the client's push switch, registration id and user
// account, kept in the app's preferences; nothing is sent anywhere.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class MiPushClient {
    private static final String PREFS = "mipush_stand_in";

    private MiPushClient() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Null until the app registered.
     */
    public static String getRegId(Context context) {
        return prefs(context).getString("reg_id", null);
    }

    public static void enablePush(Context context) {
        prefs(context).edit().putBoolean("push_enabled", true).apply();
    }

    public static void disablePush(Context context) {
        prefs(context).edit().putBoolean("push_enabled", false).apply();
    }

    public static void unsetUserAccount(Context context, String userAccount, String category) {
        // the stand-in binds no user accounts, so there is none to unbind
    }

    /**
     * The stand-in posts no notifications, so there is none to clear.
     */
    public static void clearNotification(Context context) {
    }
}
