package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;

import java.util.List;

class ChatActivitySearchMessageLoadRunnable implements Runnable {
    final ChatActivity activity;
    final List addMessages;

    ChatActivitySearchMessageLoadRunnable(ChatActivity activity, List addMessages) {
        this.activity = activity;
        this.addMessages = addMessages;
    }

    public void run() {
        this.activity.chatAdapter.addList(this.addMessages);
        // indexOf gives -1 when searchMessage is not in this batch, so the position goes negative.
        Log.d("messageData", String.valueOf(this.addMessages.indexOf(this.activity.searchMessage)));
        // Example: index 5 with 1 header view gives position 4.
        this.activity.messagesListView.setSelection(this.addMessages.indexOf(this.activity.searchMessage) - this.activity.messagesListView.getHeaderViewsCount());
    }
}
