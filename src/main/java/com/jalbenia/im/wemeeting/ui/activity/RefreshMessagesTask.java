/*
 * Redraws the chat list and scrolls it to the newest message; it must run on the UI thread because
 * it touches views.
 */
package com.jalbenia.im.wemeeting.ui.activity;

class RefreshMessagesTask implements Runnable {

    final ChatActivity activity;

    RefreshMessagesTask(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.chatAdapter.notifyDataSetChanged();
        activity.scrollMessageListDown();
    }
}
