/*
 * Runnable that checks each user id in pushArray against the local user DB and requests any
 * missing user from the server. It does not wait for those replies before adding systemMessage to
 * the targetDialog entry in the dialog list with an empty sender.
 */
package com.jalbenia.im.wemeeting.core.activity;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.server.user.WMUser;

 class MainActivityUserSyncTask implements Runnable {
	final MainActivity activity;
	final String[] pushArray;
	final QBChatMessage systemMessage;
	final String targetDialog;

	MainActivityUserSyncTask(MainActivity activity, String[] pushArray, QBChatMessage systemMessage, String targetDialog) {
		this.activity = activity;
		this.pushArray = pushArray;
		this.systemMessage = systemMessage;
		this.targetDialog = targetDialog;
	}

	@Override
	public void run() {
		for (String userId : pushArray) {
			if (activity.usersDbManager.getUserById(userId) == null) {
				WMUser.getUserInfo(userId, new MainActivityUserSyncTaskCallback(activity));
			}
		}
		activity.dialogsFragment.updateDialogMessage("", "message", systemMessage,
				targetDialog);
	}
}
