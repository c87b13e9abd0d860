package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;

class ChatActivity$42$1 implements Runnable {
    final ChatActivity$42 this$1;

    ChatActivity$42$1(ChatActivity$42 task) {
        this.this$1 = task;
    }

    /**
     * Reapplies the jump to the bottom with the adapter count at the time it runs.
     */
    public void run() {
        Log.w("getBottom()", "getBottom:" + this.this$1.this$0.messagesListView.getBottom());
        // Example: 40 rows and 1 header view give position 39.
        this.this$1.this$0.messagesListView.setSelection(this.this$1.this$0.chatAdapter.getCount() - this.this$1.this$0.messagesListView.getHeaderViewsCount());
    }
}
