/*
 * Callback for the device-token cancel request that logout sends; it only writes a debug log line,
 * adding the error message on failure, and logout carries on without waiting for it.
 */
package com.jalbenia.im.auth;

import android.os.Bundle;
import android.util.Log;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

class LogoutCallback implements QBEntityCallback {
    final WeMeetingAuthManager manager;

    LogoutCallback(WeMeetingAuthManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(Object o, Bundle bundle) {
        Log.d(WeMeetingAuthManager.TAG,"注销成功");
    }

    @Override
    public void onError(QBResponseException e, Bundle bundle) {
        Log.d(WeMeetingAuthManager.TAG,"注销失败"+e.getMessage());
    }
}
