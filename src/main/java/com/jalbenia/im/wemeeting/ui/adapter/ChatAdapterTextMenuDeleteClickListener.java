package com.jalbenia.im.wemeeting.ui.adapter;

import android.view.View;

import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;

/**
 * Delete action. It acts only when the context is a ChatActivity; otherwise the popup stays open.
 */
class ChatAdapterTextMenuDeleteClickListener implements View.OnClickListener {
	final ChatAdapterTextLongClickListener outer;

	ChatAdapterTextMenuDeleteClickListener(ChatAdapterTextLongClickListener outer) {
		this.outer = outer;
	}

	public void onClick(View v) {
		if (outer.adapter.context instanceof ChatActivity) {
			outer.adapter.context.showDeletePopupWindow(outer.chatMessage.getId());
			outer.adapter.popupWindow.dismiss();
		}
	}
}
