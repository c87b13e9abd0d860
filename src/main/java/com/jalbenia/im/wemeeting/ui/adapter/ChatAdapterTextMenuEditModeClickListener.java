package com.jalbenia.im.wemeeting.ui.adapter;

import android.view.View;

import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;

class ChatAdapterTextMenuEditModeClickListener implements View.OnClickListener {
	final ChatAdapterTextLongClickListener outer;

	ChatAdapterTextMenuEditModeClickListener(ChatAdapterTextLongClickListener outer) {
		this.outer = outer;
	}

	/**
	 * Closes the popup first, then enables edit mode both in the static ChatActivity.EDIT_MODE
	 * flag and on the adapter's context.
	 */
	public void onClick(View v) {
		outer.adapter.popupWindow.dismiss();
		ChatActivity.EDIT_MODE = true;
		outer.adapter.context.setEditMode(true);
	}
}
