/*
 * Refreshes the chat adapter of the activity reached through the error runnable's receiver,
 * without scrolling.
 */
package com.jalbenia.im.wemeeting.ui.activity;

 class NotifyChangedTask implements Runnable {
  final ChatActivityMessageStateErrorRunnable errorRunnable;

    NotifyChangedTask(ChatActivityMessageStateErrorRunnable errorRunnable) {
        this.errorRunnable = errorRunnable;
    }

    @Override
    public void run() {
       errorRunnable.receiver.activity.chatAdapter.notifyDataSetChanged();

    }
}
