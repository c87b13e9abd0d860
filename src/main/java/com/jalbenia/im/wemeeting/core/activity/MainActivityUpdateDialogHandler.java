/*
 * Handler for the what=1 messages that the message listener posts for unknown dialogs. It passes
 * the bundled targetDialog and msgContent JSON string to activity.updateDialog; other codes are
 * ignored.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

 class MainActivityUpdateDialogHandler extends Handler {
	final MainActivity activity;

	MainActivityUpdateDialogHandler(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			Bundle bundle = msg.getData();
			String msgContent = bundle.getString("msgContent");
			String targetDialog = bundle.getString("targetDialog");
			activity.updateDialog(targetDialog, msgContent);
		}
	}
}
