/*
 * Socket callback for the path where a fresh PaaS token was fetched. On success it logs and starts
 * the WebRTC call service for activity.user; on error it does nothing, so no call service is
 * started.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.os.Bundle;
import android.util.Log;

import com.jalbenia.im.videochat.webrtc.WeMeetingRTCManager;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

 class MainActivitySocketConnectCallback implements QBEntityCallback<Void> {
						final MainActivity activity;

						MainActivitySocketConnectCallback(MainActivity activity) {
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
