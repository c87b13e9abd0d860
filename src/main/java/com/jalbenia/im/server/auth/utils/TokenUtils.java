/*
 * Stores the app-server session token and an expiry timestamp in shared preferences and checks
 * them, passing PaaS token handling on to PaaSTokenUtils. saveTokenData copies the token from
 * QBAuth's base service and sets the expiry, and isTokenValid reads both back.
 */
package com.jalbenia.im.server.auth.utils;

import android.text.TextUtils;
import android.util.Log;

import com.jalbenia.im.auth.QBAuth;
import com.jalbenia.im.core.utils.PaaSTokenUtils;
import com.jalbenia.im.core.utils.SharedPrefsHelper;

import java.util.Date;

public class TokenUtils {

    public static boolean isTokenValid(){
       String currentToken = getCurrentToken();
        Date expirationDate = getTokenExpirationDate();

        if (TextUtils.isEmpty(currentToken)) {
            return false;
        }

        // An empty token is invalid whatever the expiry, and a missing expiry counts as never
        // expiring; e.g. saved at 1,000,000 ms, the token stays valid until 605,800,000 ms.
        return expirationDate == null || System.currentTimeMillis() < expirationDate.getTime();

    }

    public static boolean isPaaSTokenValid(){
        return PaaSTokenUtils.isTokenValid();
    }

    public static String getCurrentToken() {
        return (String) SharedPrefsHelper.getInstance().get("appServer_token");
    }

    public static String getCurrentPaaSToken() {
        return PaaSTokenUtils.getCurrentToken();
    }

    private static Date getTokenExpirationDate(){
        long createTimeInSeconds =
                SharedPrefsHelper.getInstance().get("server_token_expiration_date", (long) 0);
        return createTimeInSeconds != 0 ? new Date(createTimeInSeconds) : null;
    }

    public static void saveTokenData() {
        String token = QBAuth.getBaseService().getToken();
        // token is kept for seven days
        long expirationDate = System.currentTimeMillis() + 604800000L;
        SharedPrefsHelper.getInstance().save("appServer_token", token);
        SharedPrefsHelper.getInstance().save("server_token_expiration_date", expirationDate);
        PaaSTokenUtils.saveTokenData();
    }

    public static void clearTokenData() {
        QBAuth.getBaseService().setToken("");
        String token = QBAuth.getBaseService().getToken();
        Log.d("Token clear" ,TextUtils.isEmpty(token)? "0":token);
        SharedPrefsHelper.getInstance().save("appServer_token", token);
        // With this far-future expiry the time check always passes, so validity afterwards depends
        // only on whether the stored token is empty.
        SharedPrefsHelper.getInstance().save("server_token_expiration_date", 9999999999999999L);
    }

}
