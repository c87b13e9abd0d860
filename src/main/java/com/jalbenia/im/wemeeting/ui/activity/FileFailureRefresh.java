/*
 * Redraws the chat list and scrolls to the bottom; FileSendListener posts it to the UI thread
 * after each file failure.
 */
package com.jalbenia.im.wemeeting.ui.activity;

class FileFailureRefresh implements Runnable {

    final FileSendListener owner;

    FileFailureRefresh(FileSendListener owner) {this.owner = owner;}

    @Override
    public void run() {
        owner.activity.chatAdapter.notifyDataSetChanged();
        owner.activity.scrollMessageListDown();
    }
}
