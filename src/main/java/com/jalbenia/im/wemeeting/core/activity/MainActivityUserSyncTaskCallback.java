/*
 * Callback for one user-info request, with one instance per missing user id in
 * MainActivityUserSyncTask. It saves the returned user into the activity's user DB, or on failure
 * shows the error message as a short toast.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.os.Bundle;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.server.auth.model.UserInfoResponseModel;

 class MainActivityUserSyncTaskCallback implements WMEntityCallback<UserInfoResponseModel> {
	final MainActivity activity;

	MainActivityUserSyncTaskCallback(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(UserInfoResponseModel result, Bundle params) {
		activity.usersDbManager.saveUser(result.getUser());
	}

	@Override
	public void onError(WMResponseException e, Bundle args) {
		Toaster.shortToast(e.getMessage());
	}
}
