package com.jalbenia.im.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.umeng.message.IUmengRegisterCallback;

class PushManager$3 implements IUmengRegisterCallback {
    final PushManager manager;
	final Context context;

 	PushManager$3(PushManager m,Context c) {
		this.manager = m;
		this.context = c;
	}

	@Override
	public void onSuccess(String deviceToken) {
		//注册成功会返回device token
		Log.e("UMeng_PUSH","device token: "+deviceToken);
		context.sendBroadcast(new Intent("com.umeng.message.example.action.UPDATE_STATUS"));
	}

	@Override
	public void onFailure(String s, String s1) {
		Log.e("UMeng_PUSH","register failed: "+s+" "+s1);
		context.sendBroadcast(new Intent("com.umeng.message.example.action.UPDATE_STATUS"));
	}
}
