package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.wemeeting.ui.util.UploadTasksHodler;
import com.jalbenia.im.wemeeting.ui_demo.widget.Observer.ObserverManager;
import com.jalbenia.im.core.utils.BroadcastManager;

/**
 * Stops the upload for messageId. It records the id in stopUpload, cancels the task, and marks the
 * stored message FILEFAILURE.
 */
class ForwardCreateDialogStopUploadRunnable implements Runnable {
    final ForwardMessageCreateDialogActivity activity;
    final String messageId;

    ForwardCreateDialogStopUploadRunnable(ForwardMessageCreateDialogActivity activity, String messageId) {
        this.activity = activity;
        this.messageId = messageId;
    }

    @Override
    public void run() {
        this.activity.stopUpload = this.messageId;
        UploadTasksHodler.getInstance().cancelTask(this.messageId);
        QBChatMessage message = MessageDbManager.getInstance(this.activity.context).getMessageByMessageId(this.messageId);
        // Needs a stored row with a non-null send state. A message already at FILEFAILURE is
        // skipped, so a repeated stop sends no second notify or broadcast.
        if (!message.getSendState().equals(QBMessageState.FILEFAILURE)) {
            Log.d("notifyStopUpload", "do this");
            message.setSendState(QBMessageState.FILEFAILURE);
            ObserverManager.getInstance().notifyStopUploadObserver(message.getId());
            MessageDbManager.getInstance(this.activity.context).updateMessageSendStatus(message.getId(), message);
            BroadcastManager.getInstance(this.activity).sendBroadcast("change_message_state");
        }
    }
}
