/*
 * Dispatches broadcast actions to the main activity: logout opens LoginAgainActivity,
 * dialog-creation and message-state actions refresh the dialog list, hideProgress counts down
 * pending dialog requests, and reConnectSocket reconnects the socket. Actions not listed are
 * ignored.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalbenia.im.auth.WeMeetingAuthManager;
import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.core.utils.PaaSTokenUtils;
import com.jalbenia.im.server.auth.WMAuth;
import com.jalbenia.im.wemeeting.auth.activity.LoginAgainActivity;

 class MainActivityBroadcastReceiver extends BroadcastReceiver {
		final MainActivity activity;

		MainActivityBroadcastReceiver(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
				case "logout":
					LoginAgainActivity.start(activity);
					break;
				case "action_create_dialog":
					Log.d(MainActivity.TAG, "receive action, notify dialogs");
					activity.dialogsFragment.notifyDialogs();
					break;
				case "hideProgress":
					// Each hideProgress marks one dialog request as finished, using the count
					// shared through IMManager. The list refreshes and progress hides only when
					// the count reaches exactly 0; for example, 2 to 1 does nothing and 1 to 0
					// hides it.
					IMManager.getInstance().requestDialogsCount--;
					if (IMManager.getInstance().requestDialogsCount == 0) {
						activity.dialogsFragment.notifyDialogs();
						activity.hideProgress();
					}
					break;
				case "change_message_state":
					activity.dialogsFragment.notifyDialogs();
					break;
				case "reConnectSocket":
					//刷新token
					if (!PaaSTokenUtils.restoreExistentQbSessionWithResult()) {
						// With no restorable session a new token is fetched, and its callback
						// connects the socket. Otherwise the current token is used at once.
						WMAuth.getPaaSToken(new MainActivityTokenRefreshCallback(activity));
					} else {
						WeMeetingAuthManager.getInstance().connectToSocket(PaaSTokenUtils.getCurrentToken(), activity.user, new MainActivitySocketReconnectCallback(activity));
					}
					break;
			}
		}
}
