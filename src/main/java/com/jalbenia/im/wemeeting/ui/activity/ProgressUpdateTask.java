/*
 * Hands one message's progress value to the adapter's progress-bar update for the list view;
 * unlike the reset tasks, it neither refreshes the whole adapter nor scrolls.
 */
package com.jalbenia.im.wemeeting.ui.activity;

 class ProgressUpdateTask implements Runnable {
  final ChatActivity chatActivity;
 final String messageId;
 final int progress;

    ProgressUpdateTask(ChatActivity chatActivity,String messageId,int progress) {
        this.chatActivity = chatActivity;
        this.messageId = messageId;
        this.progress =  progress;
    }

    @Override
    public void run() {
        chatActivity.chatAdapter.updateProgerssBar(messageId,chatActivity.messagesListView, progress);

    }
}
