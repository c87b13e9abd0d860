/*
 * Background thread that asks the Huawei push API for the push connection state using
 * PushManager's client; nothing here reads a result.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.util.Log;

import com.jalbenia.im.push.PushManager;
import com.huawei.hms.support.api.push.HuaweiPush;

 class MainActivityPushStateThread extends Thread{
	@Override
	public void run() {
		Log.i("HUAWEIPUSH", "开始获取PUSH连接状态");
		HuaweiPush.HuaweiPushApi.getPushState(PushManager.getInstance().client);
	}
}
