package com.jalbenia.im.wemeeting.ui.adapter;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.jalbenia.im.core.utils.ExpressionUtil;

class ChatAdapter$8$3 implements View.OnClickListener {
	final ChatAdapter$8 outer;

	ChatAdapter$8$3(ChatAdapter$8 outer) {
		this.outer = outer;
	}

	@SuppressLint("NewApi")
	public void onClick(View v) {
		ClipboardManager clipboard = (ClipboardManager) outer.this$0.context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		if (outer.this$0.isText(outer.val$chatMessage)) {
			clipboard.setPrimaryClip(ClipData.newPlainText(
					"message",
					ExpressionUtil.dealAtExpression(outer.this$0.context, outer.val$chatMessage.getBody(),
							outer.val$chatMessage.getDialogId(), 0, null)));
		} else {
			clipboard.setPrimaryClip(ClipData.newPlainText(
					"message", outer.val$chatMessage.getBody()));
		}

		outer.this$0.popupWindow.dismiss();
	}
}
