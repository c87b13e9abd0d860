package com.jalbenia.im.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

class PushManager$1 extends UmengNotificationClickHandler {
	final PushManager manager;

 	PushManager$1(PushManager manager) {
		this.manager = manager;
	}

	@Override
	public void dealWithCustomAction(Context context, UMessage msg) {
		String url = msg.custom;
		if (url == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}		
}
