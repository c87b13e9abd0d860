/*
 * Logs and toasts, on the UI thread, that the account was signed in on another device and this one
 * was forced offline.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.util.Log;

import com.jalbenia.im.core.utils.Toaster;

class SsoLogoutRunnable implements Runnable {

    final SocketStateListener listener;

    SsoLogoutRunnable(SocketStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Log.e("SSO", "您的账号于另一终端登录，您被迫下线！");
        Toaster.shortToast("您的账号于另一终端登录，您被迫下线！");
    }
}
