package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;

class ChatActivityScrollToBottomRunnable implements Runnable {
    final ChatActivityLocalHistoryLoadRunnable task;

    ChatActivityScrollToBottomRunnable(ChatActivityLocalHistoryLoadRunnable task) {
        this.task = task;
    }

    /**
     * Reapplies the jump to the bottom with the adapter count at the time it runs.
     */
    public void run() {
        Log.w("getBottom()", "getBottom:" + this.task.activity.messagesListView.getBottom());
        // Example: 40 rows and 1 header view give position 39.
        this.task.activity.messagesListView.setSelection(this.task.activity.chatAdapter.getCount() - this.task.activity.messagesListView.getHeaderViewsCount());
    }
}
