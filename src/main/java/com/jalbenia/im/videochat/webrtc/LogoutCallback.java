/*
 * Handles the result of a logout request by tearing down the CallService's chat connection. On
 * success it unregisters the service's connection listener and then disconnects. On error it also
 * disconnects, and it first logs the user out through UserManager when the error code is 10004.
 */
package com.jalbenia.im.videochat.webrtc;

import android.os.Bundle;
import android.util.Log;

import com.jalbenia.im.core.CoreApp;
import com.jalbenia.im.core.utils.UserManager;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

/**
 * 退出登录
 */
class LogoutCallback implements QBEntityCallback {

    final CallService callService;


    LogoutCallback(CallService callService) {

        this.callService = callService;
    }

    @Override
    public void onSuccess(Object o, Bundle bundle) {
        // The payload is cast to Void, so only null passes through.
        handleSuccess((Void) o, bundle);
    }

    public void handleSuccess(Void aVoid, Bundle bundle) {
        this.callService.chatService.removeSocketListener(callService.connectionListener);
        callService.chatService.disconnect();
    }

    @Override
    public void onError(QBResponseException e, Bundle bundle) {
        if (e.getErrorCode() == 10004) {
            UserManager.logout(CoreApp.getInstance(), CallService.TAG);
        }
        Log.d(CallService.TAG, "logout onError " + e.getMessage());
        callService.chatService.disconnect();
    }
}
