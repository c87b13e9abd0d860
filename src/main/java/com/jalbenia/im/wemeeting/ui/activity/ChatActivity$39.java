package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;

import java.util.List;

class ChatActivity$39 implements Runnable {
    final ChatActivity this$0;
    final List val$addMessages;

    ChatActivity$39(ChatActivity activity, List addMessages) {
        this.this$0 = activity;
        this.val$addMessages = addMessages;
    }

    public void run() {
        this.this$0.chatAdapter.addList(this.val$addMessages);
        // indexOf gives -1 when searchMessage is not in this batch, so the position goes negative.
        Log.d("messageData", String.valueOf(this.val$addMessages.indexOf(this.this$0.searchMessage)));
        // Example: index 5 with 1 header view gives position 4.
        this.this$0.messagesListView.setSelection(this.val$addMessages.indexOf(this.this$0.searchMessage) - this.this$0.messagesListView.getHeaderViewsCount());
    }
}
