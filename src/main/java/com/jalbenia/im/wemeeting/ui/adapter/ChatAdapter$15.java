package com.jalbenia.im.wemeeting.ui.adapter;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Clickable span whose click handler is empty, so a tap triggers nothing.
 */
class ChatAdapter$15 extends ClickableSpan {
    final ChatAdapter adapter;

    ChatAdapter$15(ChatAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    public void onClick(View widget) {
    }
}
