/*
 * Redraws the visible rows of the chat list for ChatActivity.SaveDialogUsersTask, without telling
 * the adapter its data changed.
 */
package com.jalbenia.im.wemeeting.ui.activity;

class SaveDialogUsersRefresh implements Runnable {

    final ChatActivity.SaveDialogUsersTask task;

    SaveDialogUsersRefresh(ChatActivity.SaveDialogUsersTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.messagesListView.invalidateViews();
    }
}
