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
		// Gives this timer thread a Looper before the delete. loop() then handles the messages already
		// queued and returns, since that looper is quit first.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		messageDbManager.deleteMessageByMessageId(revokeMsgId);
		Looper.myLooper().quitSafely();
		Looper.loop();
	}
}
