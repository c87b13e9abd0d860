/*
 * Runs on the UI thread for a disconnect message. It logs the reason field and shows a toast
 * saying the account was signed in elsewhere.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.util.Log;

import com.jalbenia.im.core.utils.Toaster;

import org.json.JSONObject;

 class MainActivityMessageListenerLogoutRunnable implements Runnable {
	final JSONObject msgData;

	MainActivityMessageListenerLogoutRunnable(JSONObject msgData) {
		this.msgData = msgData;
	}

	@Override
	public void run() {
		Log.e("SSO111", msgData.optString("reason"));
		Toaster.shortToast("您的账号于另一终端登录，您被迫下线！");
	}
}
