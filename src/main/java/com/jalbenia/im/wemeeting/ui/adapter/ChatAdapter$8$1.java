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
		if (outer.adapter.context instanceof ChatActivity) {
			outer.adapter.context.showDeletePopupWindow(outer.chatMessage.getId());
			outer.adapter.popupWindow.dismiss();
		}
	}
}
