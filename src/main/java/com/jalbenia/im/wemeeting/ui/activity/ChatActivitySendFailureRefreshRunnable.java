package com.jalbenia.im.wemeeting.ui.activity;

class ChatActivitySendFailureRefreshRunnable implements Runnable {
    final ChatActivitySendFailureRunnable outer;

    ChatActivitySendFailureRefreshRunnable(ChatActivitySendFailureRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Only redraws the list; the data must already be changed.
        outer.activity.chatAdapter.notifyDataSetChanged();
    }
}
