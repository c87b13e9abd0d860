package com.jalbenia.im.wemeeting.ui.adapter;

import android.content.Intent;
import android.view.View;

import com.jalbenia.im.wemeeting.ui.activity.ForwardMessageActivity;

class ChatAdapterTextMenuForwardClickListener implements View.OnClickListener {
	final ChatAdapterTextLongClickListener outer;

	ChatAdapterTextMenuForwardClickListener(ChatAdapterTextLongClickListener outer) {
		this.outer = outer;
	}

	/**
	 * Forwards the adapter item at the captured position, read at tap time, under the "message"
	 * extra.
	 */
	public void onClick(View v) {
		Intent intent = new Intent(outer.adapter.context, ForwardMessageActivity.class);
		intent.putExtra("message", outer.adapter.getItem(outer.position));
		outer.adapter.context.startActivity(intent);
		outer.adapter.popupWindow.dismiss();
	}
}
