/*
 * Redraws the chat list and scrolls it down; ChatMessageSendListener posts it to the UI thread
 * after a file failure.
 */
package com.jalbenia.im.wemeeting.ui.activity;

class RefreshAdapterRunnable implements Runnable {
    private final ChatMessageSendListener outer;

    RefreshAdapterRunnable(ChatMessageSendListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.activity.chatAdapter.notifyDataSetChanged();
        outer.activity.scrollMessageListDown();
    }
}
