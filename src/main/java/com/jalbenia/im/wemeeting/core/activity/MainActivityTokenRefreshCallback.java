/*
 * Handles a new PaaS token fetched when no session could be restored. On success it connects the
 * socket with the response's token and activity.user, passing the result to
 * MainActivitySocketConnectCallback. A failed fetch is ignored, so no connection is attempted.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.os.Bundle;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.auth.WeMeetingAuthManager;
import com.jalbenia.im.server.auth.model.PaaSTokenResponseModel;

 class MainActivityTokenRefreshCallback implements WMEntityCallback<PaaSTokenResponseModel> {
					final MainActivity activity;

					MainActivityTokenRefreshCallback(MainActivity activity) {
						this.activity = activity;
					}

					@Override
					public void onSuccess(PaaSTokenResponseModel response, Bundle params) {
						WeMeetingAuthManager.getInstance().connectToSocket(response.getData().getPaasToken(), activity.user, new MainActivitySocketConnectCallback(activity));
					}

					@Override
					public void onError(WMResponseException e, Bundle params) {
					}
}
