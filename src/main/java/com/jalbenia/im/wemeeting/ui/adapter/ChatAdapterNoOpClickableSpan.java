package com.jalbenia.im.wemeeting.ui.adapter;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Clickable span whose click handler is empty, so a tap triggers nothing.
 */
class ChatAdapterNoOpClickableSpan extends ClickableSpan {
    final ChatAdapter adapter;

    ChatAdapterNoOpClickableSpan(ChatAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    public void onClick(View widget) {
    }
}
