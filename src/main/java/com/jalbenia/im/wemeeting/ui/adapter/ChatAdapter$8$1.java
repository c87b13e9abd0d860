package com.jalbenia.im.wemeeting.ui.adapter;

import android.view.View;

import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;

/**
 * Delete action. It acts only when the context is a ChatActivity; otherwise the popup stays open.
 */
class ChatAdapter$8$1 implements View.OnClickListener {
	final ChatAdapter$8 outer;

	ChatAdapter$8$1(ChatAdapter$8 outer) {
		this.outer = outer;
	}

	public void onClick(View v) {
		if (outer.this$0.context instanceof ChatActivity) {
			outer.this$0.context.showDeletePopupWindow(outer.val$chatMessage.getId());
			outer.this$0.popupWindow.dismiss();
		}
	}
}
