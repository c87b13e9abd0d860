/*
 * Copies the long-pressed message to the system clipboard as plain text labelled "message", then
 * closes the adapter's popup.
 */
package com.jalbenia.im.wemeeting.ui.adapter;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.jalbenia.im.core.utils.ExpressionUtil;

class ChatAdapterTextMenuCopyClickListener implements View.OnClickListener {
	final ChatAdapterTextLongClickListener outer;

	ChatAdapterTextMenuCopyClickListener(ChatAdapterTextLongClickListener outer) {
		this.outer = outer;
	}

	@SuppressLint("NewApi")
	public void onClick(View v) {
		ClipboardManager clipboard = (ClipboardManager) outer.adapter.context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// Text messages, as judged by the adapter's isText, are first passed through
		// ExpressionUtil.dealAtExpression with the dialog id. Any other type copies its raw body.
		if (outer.adapter.isText(outer.chatMessage)) {
			clipboard.setPrimaryClip(ClipData.newPlainText(
					"message",
					ExpressionUtil.dealAtExpression(outer.adapter.context, outer.chatMessage.getBody(),
							outer.chatMessage.getDialogId(), 0, null)));
		} else {
			clipboard.setPrimaryClip(ClipData.newPlainText(
					"message", outer.chatMessage.getBody()));
		}

		outer.adapter.popupWindow.dismiss();
	}
}
