package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.wemeeting.ui.util.UploadTasksHodler;

/**
 * The task is cancelled first so no further progress arrives. The failure state is set before it
 * is passed to the listener and written to the database.
 */
class CancelUploadRunnable implements Runnable {
    final FileDetailActivity activity;
    final String messageId;

    CancelUploadRunnable(FileDetailActivity activity, String messageId) {
        this.activity = activity;
        this.messageId = messageId;
    }

    @Override
    public void run() {
        UploadTasksHodler.getInstance().cancelTask(this.messageId);
        this.activity.fileMessage.setSendState(QBMessageState.FILEFAILURE);
        this.activity.sendListener.onFileFailure(this.activity.fileMessage, this.activity.fileMessage.getDialogId());
        this.activity.messageDbManager.updateMessageSendStatus(this.messageId, this.activity.fileMessage);
    }
}
