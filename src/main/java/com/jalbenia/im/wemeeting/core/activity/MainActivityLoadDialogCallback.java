/*
 * Handles a dialog-list result tied to one dialog notification, held as targetDialog and
 * finalMsgContent. Only the first dialog is used: it is saved, its users are saved by
 * SaveDialogUsersTask on a new thread, and the notification is then processed with a null sender.
 * An empty result does nothing.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.os.Bundle;

import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.wemeeting.App;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.util.ArrayList;

import org.json.JSONObject;

 class MainActivityLoadDialogCallback implements QBEntityCallback<ArrayList<QBChatDialog>> {
	final MainActivity activity;
	final String targetDialog;
	final JSONObject finalMsgContent;

	MainActivityLoadDialogCallback(MainActivity activity, String targetDialog, JSONObject finalMsgContent) {
		this.activity = activity;
		this.targetDialog = targetDialog;
		this.finalMsgContent = finalMsgContent;
	}

	@Override
	public void onSuccess(ArrayList<QBChatDialog> result, Bundle params) {
		if (result.size() > 0) {
			QBChatDialog dialog = result.get(0);
			//update dialog list
			activity.dialogDbManager.saveDialog(dialog);
			MainActivity.SaveDialogUsersTask task = activity.new SaveDialogUsersTask(dialog);
			new Thread(task).start();

			activity.processNtfDialog(null,targetDialog,finalMsgContent);
		}
	}

	@Override
	public void onError(QBResponseException e, Bundle params) {
		// Only error code 10004 leads to logout; any other error is dropped without feedback.
		if (e.getErrorCode() == 10004) {
			UserManager.logout(App.context, MainActivity.TAG + "--4");
		}
	}
}
