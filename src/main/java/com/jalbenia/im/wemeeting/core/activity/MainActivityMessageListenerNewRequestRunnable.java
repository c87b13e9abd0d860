/*
 * UI-thread step for a validate request that passed the badge check. It shows the new-friend
 * indicator, saves activity.newRequest, then gives opponentsFragment the new-request count and
 * that request.
 */
package com.jalbenia.im.wemeeting.core.activity;

import com.jalbenia.im.wemeeting.utils.NewRequestNumUtil;

 class MainActivityMessageListenerNewRequestRunnable implements Runnable {
	final MainActivity activity;

	MainActivityMessageListenerNewRequestRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.showNewFriend();
		activity.friendsRequestDbManager
				.saveRequsest(activity.newRequest);
		// 数字
		activity.opponentsFragment
				.newRequest(
						NewRequestNumUtil.getNewRequestNum(MainActivity.mainActivity),
						activity.newRequest);
	}
}
