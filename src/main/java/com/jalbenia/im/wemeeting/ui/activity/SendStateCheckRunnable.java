/*
 * On the UI side, compares a message id with the activity's current file message. When they match,
 * it compares that message's send state with SUCCESS.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.chat.model.QBMessageState;

class SendStateCheckRunnable implements Runnable {
    final FileDetailActivity activity;
    final String messageId;

    SendStateCheckRunnable(FileDetailActivity activity, String messageId) {
        this.activity = activity;
        this.messageId = messageId;
    }

    @Override
    public void run() {
        // equals is called on messageId, so a null id passed to the constructor throws here.
        if (this.messageId.equals(this.activity.fileMessage.getId())) {
            // The result of the state check is not used
            this.activity.fileMessage.getSendState().equals(QBMessageState.SUCCESS);
        }

    }
}
