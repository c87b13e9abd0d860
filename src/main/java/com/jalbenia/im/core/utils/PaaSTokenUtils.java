/*
 * Keeps a session token and its expiry time in milliseconds in SharedPrefsHelper, under
 * 'current_token' and 'token_expiration_date'. saveTokenData copies the token from QBAuth's base
 * service with an expiry one week ahead, and isTokenValid reads both values back.
 * restoreExistentQbSessionWithResult rebuilds the session from them only when they pass that
 * check. clearTokenData blanks the token in the service and then stores what the service returns.
 */
package com.jalbenia.im.core.utils;

import android.text.TextUtils;
import android.util.Log;

import com.jalbenia.im.auth.QBAuth;
import com.jalbenia.im.log.LogUtils;

import internet.exception.BaseServiceException;

import java.util.Date;

public class PaaSTokenUtils {
    public static boolean isTokenValid() {
        String currentToken = getCurrentToken();
        Date expirationDate = getTokenExpirationDate();
        if (TextUtils.isEmpty(currentToken)) {
            LogUtils.e("getCurrentToken:", "---------null");
            return false;
        } else if (expirationDate == null) {
            LogUtils.e("expirationDate:", "---------null");
            return false;
        } else if (expirationDate != null && System.currentTimeMillis() >= expirationDate.getTime()) {
            LogUtils.e("expirationDate:", expirationDate.getTime() + "---------" + System.currentTimeMillis());
            return false;
        } else {
            return true;
        }
    }

    public static String getCurrentToken() {
        return (String) SharedPrefsHelper.getInstance().get("current_token");
    }

    private static Date getTokenExpirationDate() {
        long tokenExpirationDate = SharedPrefsHelper.getInstance().get("token_expiration_date", Long.valueOf(0)).longValue();
        // 0 is both the read default and the no-expiry marker, so a missing key gives null.
        return tokenExpirationDate != 0 ? new Date(tokenExpirationDate) : null;
    }

    public static void saveTokenData() {
        try {
            String paaSToken = QBAuth.getBaseService().getPaaSToken();
            // 604800000 ms is 7 × 24 × 3600 × 1000.
            long expirationDate = System.currentTimeMillis() + 604800000;//一个星期
            LogUtils.e("save expirationDate:=====", String.valueOf(expirationDate));
            SharedPrefsHelper.getInstance().save("current_token", paaSToken);
            SharedPrefsHelper.getInstance().save("token_expiration_date", expirationDate);
        } catch (BaseServiceException e) {
            e.printStackTrace();
        }
    }

    public static void clearTokenData() {
        try {
            QBAuth.getBaseService().setPaaSToken("");
            String token = QBAuth.getBaseService().getPaaSToken();
            Log.d("Token clear", TextUtils.isEmpty(token)?"0":token);

            SharedPrefsHelper.getInstance().save("current_token", token);
            // The stored expiry lies far in the future, so afterwards isTokenValid fails only if
            // the token read back is empty.
            SharedPrefsHelper.getInstance().save("token_expiration_date", 9999999999999999L);
        } catch (BaseServiceException e) {
            e.printStackTrace();
        }

    }

    // Restoring qb session if token is exist and valid
    public static boolean restoreExistentQbSessionWithResult() {
        if (isTokenValid()) {
            try {
                // Receives the stored token and expiry; a BaseServiceException is printed and
                // reported as false.
                QBAuth.createFromExistentToken(getCurrentToken(), getTokenExpirationDate());
                return true;
            } catch (BaseServiceException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

}
