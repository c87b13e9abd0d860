/*
 * Callback for the push device-token registration that WeMeetingAuthManager.registDeviceToken
 * starts; success and failure each only write an info line under the push log tag and pass nothing
 * on.
 */
package com.jalbenia.im.auth;

import android.os.Bundle;
import android.util.Log;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

class DeviceTokenCallback implements QBEntityCallback {
    final WeMeetingAuthManager manager;

    DeviceTokenCallback(WeMeetingAuthManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(Object o, Bundle bundle) {
        Log.i("UMeng_PUSH", "device token send success!");
    }

    @Override
    public void onError(QBResponseException e, Bundle bundle) {
        Log.i("UMeng_PUSH", "device token send failed!");
    }
}
