/*
 * Callback for the socket connect request made by the main activity. On success it starts the call
 * service for the current IM user. On error it only logs, so the call service is not started.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.os.Bundle;
import android.util.Log;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.videochat.webrtc.WeMeetingRTCManager;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

class SocketConnectCallback implements QBEntityCallback<Void> {

    final MainActivity activity;

    SocketConnectCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Void aVoid, Bundle bundle) {
        Log.e(MainActivity.TAG, "checkSessionState----connectToSocket = success 111");
        WeMeetingRTCManager.getInstance().startCallService(IMManager.getCurrentUser());
    }

    @Override
    public void onError(QBResponseException e, Bundle bundle) {
        Log.e(MainActivity.TAG, "checkSessionState----connectToSocket = error 111");

    }
}
