/*
 * Timer task that resets the static MainActivity.isExit flag to false.
 */
package com.jalbenia.im.wemeeting.core.activity;

import java.util.TimerTask;

 class MainActivityExitResetTask extends TimerTask {
	@Override
	public void run() {
		MainActivity.isExit = false;
	}
}
