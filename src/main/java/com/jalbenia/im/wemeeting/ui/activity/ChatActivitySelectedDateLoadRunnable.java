package com.jalbenia.im.wemeeting.ui.activity;

import java.util.ArrayList;

class ChatActivitySelectedDateLoadRunnable implements Runnable {
    final ChatActivity activity;
    final ArrayList messages;

    ChatActivitySelectedDateLoadRunnable(ChatActivity activity, ArrayList messages) {
        this.activity = activity;
        this.messages = messages;
    }

    public void run() {
        this.activity.chatAdapter.addList(this.messages);
        // Example: 15 messages and 1 header view give position 14.
        this.activity.messagesListView.setSelection(this.messages.size() - this.activity.messagesListView.getHeaderViewsCount());
        // Loading is re-enabled only after the batch is shown.
        this.activity.canLoading = true;
    }
}
