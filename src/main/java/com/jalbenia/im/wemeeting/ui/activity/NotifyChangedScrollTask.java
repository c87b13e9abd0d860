/*
 * Refreshes the chat adapter and scrolls the list down, reaching the activity through the error
 * runnable's receiver.
 */
package com.jalbenia.im.wemeeting.ui.activity;

 class NotifyChangedScrollTask implements Runnable {
  final ChatActivityMessageStateErrorRunnable errorRunnable;

    NotifyChangedScrollTask(ChatActivityMessageStateErrorRunnable errorRunnable) {
        this.errorRunnable = errorRunnable;
    }

    @Override
    public void run() {
       errorRunnable.receiver.activity.chatAdapter.notifyDataSetChanged();
        errorRunnable.receiver.activity.scrollMessageListDown();
    }
}
