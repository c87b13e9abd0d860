package com.jalbenia.im.wemeeting.core.activity;

import android.os.Looper;

import com.jalbenia.im.db.MessageDbManager;

import java.util.TimerTask;

 class MainActivityDeleteMessageTask extends TimerTask {
	final MessageDbManager messageDbManager;
	final String revokeMsgId;

	MainActivityDeleteMessageTask(MessageDbManager messageDbManager, String revokeMsgId) {
		this.messageDbManager = messageDbManager;
		this.revokeMsgId = revokeMsgId;
	}

	@Override
	public void run() {
		// Gives this timer thread a Looper before the delete. loop() then blocks the thread until
		// that looper is quit.
		Looper.prepare();
		messageDbManager.deleteMessageByMessageId(revokeMsgId);
		Looper.loop();
	}
}
