/*
 * Sets one message's progress bar with -1 in place of a progress value, then refreshes the adapter
 * and scrolls the list down, in that order.
 */
package com.jalbenia.im.wemeeting.ui.activity;

 class ProgressResetTask implements Runnable {
 final ChatActivity chatActivity;
 final String messageId;

    ProgressResetTask(ChatActivity chatActivity, String messageId) {
        this.chatActivity = chatActivity;
        this.messageId = messageId;
    }

    @Override
    public void run() {
        chatActivity.chatAdapter.updateProgerssBar(messageId,chatActivity.messagesListView, -1);
        chatActivity.chatAdapter.notifyDataSetChanged();
        chatActivity.scrollMessageListDown();

    }
}
