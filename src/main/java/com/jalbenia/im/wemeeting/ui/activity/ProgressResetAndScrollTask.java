/*
 * Passes -1 as the progress of one message's bar, then refreshes the adapter and scrolls down, the
 * same steps in the same order as ProgressResetTask.
 */
package com.jalbenia.im.wemeeting.ui.activity;

 class ProgressResetAndScrollTask implements Runnable {
 final ChatActivity chatActivity;
 final String messageId;

    ProgressResetAndScrollTask(ChatActivity chatActivity,String messageId) {
        this.chatActivity = chatActivity;
        this.messageId = messageId;
    }

    @Override
    public void run() {
        chatActivity.chatAdapter.updateProgerssBar(messageId,chatActivity.messagesListView,-1);
        chatActivity.chatAdapter.notifyDataSetChanged();
        chatActivity.scrollMessageListDown();
    }
}
