package com.jalbenia.im.wemeeting.ui.adapter;

import android.view.View;

import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;

class ChatAdapterTextMenuRevokeClickListener implements View.OnClickListener {
	final ChatAdapterTextLongClickListener outer;

	ChatAdapterTextMenuRevokeClickListener(ChatAdapterTextLongClickListener outer) {
		this.outer = outer;
	}

	/**
	 * The two-minute (120000 ms) window is checked again at tap time. An expired message gets a
	 * failure toast and the popup closes without revoking.
	 */
	public void onClick(View v) {
		if (((System.currentTimeMillis() - outer.chatMessage.getDateSent())) < 2 * 60 * 1000) {

			if (outer.adapter.context instanceof ChatActivity) {
				outer.adapter.context.revokeMessage(outer.chatMessage.getId(), outer.chatMessage.getType() == 1);
				outer.adapter.popupWindow.dismiss();
			}
		} else {
			Toaster.shortToast("撤销失败");
			outer.adapter.popupWindow.dismiss();
		}
	}
}
