/*
 * Deferred step posted by ChatActivityScrollListener after the loading header is shown. When run,
 * it logs and asks the listener's activity to load more chat history.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;

class ChatActivityLoadHistoryTask implements Runnable {
    final ChatActivityScrollListener listener;

    ChatActivityLoadHistoryTask(ChatActivityScrollListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Log.w("messagesListView", "聊天记录 == postDelayed");
        listener.activity.loadChatHistory();
    }
}
