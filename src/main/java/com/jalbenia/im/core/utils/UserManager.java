package com.jalbenia.im.core.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalbenia.im.auth.WeMeetingAuthManager;
import com.jalbenia.im.chat.QBChatService;
import com.jalbenia.im.log.LogUtils;
import com.jalbenia.im.wemeeting.auth.activity.LoginAgainActivity;

/**
 * The forced sign-out: the session was refused (error 10004), the account signed in elsewhere, or
 * the server sent a disconnect notice.
 */
public class UserManager {

    /**
     * Signs the user out and opens the sign-in screen of the remembered account in a new task. May be
     * called from any thread; the work runs on the main thread.
     *
     * @param tag names the caller in the log
     */
    public static void logout(final Context context, final String tag) {
        final Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LogUtils.w(tag, "forced logout");
                // Unbinds push and the device token while the socket is still up.
                WeMeetingAuthManager.getInstance().logout();
                QBChatService.getInstance().disconnect();
                SharedPreferencesUtil.removeQbUser();
                PaaSTokenUtils.clearTokenData();
                SharedPreferencesUtil.deleteNeedLoading();
                LoginAgainActivity.start(appContext);
            }
        });
    }
}
