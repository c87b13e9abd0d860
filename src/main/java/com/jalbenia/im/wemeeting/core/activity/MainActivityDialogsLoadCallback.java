package com.jalbenia.im.wemeeting.core.activity;

import android.os.Bundle;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

 class MainActivityDialogsLoadCallback implements QBEntityCallback {
	final MainActivity activity;

	MainActivityDialogsLoadCallback(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Both success and error refresh the dialog list and hide progress, so a failure does not
	 * leave the progress indicator shown.
	 */
	@Override
	public void onSuccess(Object result, Bundle params) {
		activity.dialogsFragment.notifyDialogs();

		activity.hideProgress();
	}

	@Override
	public void onError(QBResponseException e, Bundle params) {
		activity.dialogsFragment.notifyDialogs();

		activity.hideProgress();
	}
}
