package com.jalbenia.im.push;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

class PushManager$2 extends UmengMessageHandler {
	final PushManager manager;

 	PushManager$2(PushManager m) {
		 this.manager = m;
	}

	@Override
	public Notification getNotification(Context context, UMessage msg) {
		Log.e("UMeng_PUSH111",msg.toString());
		Intent intent = new Intent();
		intent.setAction("receivePushMessage");
		intent.setPackage(context.getPackageName());
		intent.putExtra("message", msg.toString());		
		context.sendBroadcast(intent);
		return super.getNotification(context, msg);
	}
}
