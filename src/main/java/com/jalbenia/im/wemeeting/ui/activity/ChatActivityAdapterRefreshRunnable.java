package com.jalbenia.im.wemeeting.ui.activity;

class ChatActivityAdapterRefreshRunnable implements Runnable {
    final ChatActivity activity;

    ChatActivityAdapterRefreshRunnable(ChatActivity chatActivity) {
        activity = chatActivity;
    }

    @Override
    public void run() {
        // Only redraws the list; the data must already be changed.
        activity.chatAdapter.notifyDataSetChanged();
    }
}
