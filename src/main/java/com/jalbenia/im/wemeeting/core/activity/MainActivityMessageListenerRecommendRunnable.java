/*
 * UI-thread step for a friend recommendation: it shows the new-friend indicator and gives
 * opponentsFragment the count and activity.newRequest. It saves nothing, since the listener
 * already stored the recommendation.
 */
package com.jalbenia.im.wemeeting.core.activity;

import com.jalbenia.im.wemeeting.utils.NewRequestNumUtil;

 class MainActivityMessageListenerRecommendRunnable implements Runnable {
	final MainActivity activity;

	MainActivityMessageListenerRecommendRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.showNewFriend();
		activity.opponentsFragment
				.newRequest(
						NewRequestNumUtil.getNewRequestNum(MainActivity.mainActivity),
						activity.newRequest);
	}
}
