package com.jalbenia.im.wemeeting.ui.activity;

import java.util.ArrayList;

class ChatActivity$40 implements Runnable {
    final ChatActivity this$0;
    final ArrayList val$messages;

    ChatActivity$40(ChatActivity activity, ArrayList messages) {
        this.this$0 = activity;
        this.val$messages = messages;
    }

    public void run() {
        this.this$0.chatAdapter.addList(this.val$messages);
        // Example: 15 messages and 1 header view give position 14.
        this.this$0.messagesListView.setSelection(this.val$messages.size() - this.this$0.messagesListView.getHeaderViewsCount());
        // Loading is re-enabled only after the batch is shown.
        this.this$0.canLoading = true;
    }
}
