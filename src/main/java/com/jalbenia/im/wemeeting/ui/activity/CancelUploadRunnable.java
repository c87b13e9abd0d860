/*
 * Cancels an upload: it stops the upload task for the message id, marks the activity's file
 * message FILEFAILURE, tells the send listener about the failure for that message's dialog, and
 * then stores the new state in the message database.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.QBMessageState;

class CancelUploadRunnable implements Runnable {
    final FileDetailActivity activity;
    final String messageId;

    CancelUploadRunnable(FileDetailActivity activity, String messageId) {
        this.activity = activity;
        this.messageId = messageId;
    }

    @Override
    public void run() {
        // Also stops the chunks of a large file that have not started yet.
        IMManager.getInstance().stopUploadTask(this.messageId);
        // The state is set first so that the listener and the database write both get the message
        // as FILEFAILURE.
        this.activity.fileMessage.setSendState(QBMessageState.FILEFAILURE);
        this.activity.sendListener.onFileFailure(this.activity.fileMessage, this.activity.fileMessage.getDialogId());
        this.activity.messageDbManager.updateMessageSendStatus(this.messageId, this.activity.fileMessage);
    }
}
