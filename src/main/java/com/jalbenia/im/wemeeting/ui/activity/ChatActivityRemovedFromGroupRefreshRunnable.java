package com.jalbenia.im.wemeeting.ui.activity;

class ChatActivityRemovedFromGroupRefreshRunnable implements Runnable {
    final ChatActivitySendFailureRunnable outer;

    ChatActivityRemovedFromGroupRefreshRunnable(ChatActivitySendFailureRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Only redraws the list; the data must already be changed.
        outer.activity.chatAdapter.notifyDataSetChanged();
    }
}
