/*
 * Socket callback for the path where the broadcast receiver reused the current token. On success
 * it logs and starts the WebRTC call service for activity.user; an error is ignored.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.os.Bundle;
import android.util.Log;

import com.jalbenia.im.videochat.webrtc.WeMeetingRTCManager;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

 class MainActivitySocketReconnectCallback implements QBEntityCallback<Void> {
				final MainActivity activity;

				MainActivitySocketReconnectCallback(MainActivity activity) {
					this.activity = activity;
				}

				@Override
				public void onSuccess(Void aVoid, Bundle params) {
					Log.e("WeMeetingAuthManager", "socket reConnectSocket success");
					WeMeetingRTCManager.getInstance().startCallService(activity.user);
				}

				@Override
				public void onError(QBResponseException e, Bundle params) {
				}
}
