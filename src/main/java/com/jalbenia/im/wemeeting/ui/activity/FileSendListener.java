/*
 * Receives send callbacks for file messages and forwards them to ChatActivity. Success goes to the
 * UI thread as FileSendSuccess; sending and send failures go straight to the activity. On an
 * upload failure the message is marked failed, stored and broadcast on the calling thread, then
 * FileFailureRefresh and, for the open dialog, FileFailureHandler run on the UI thread.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;

import com.jalbenia.im.chat.listeners.MessageSendListener;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.core.utils.BroadcastManager;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.wemeeting.ui_demo.widget.Observer.ObserverManager;

import org.json.JSONObject;

class FileSendListener implements MessageSendListener {

    final ChatActivity activity;

    FileSendListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSendSuccess(String oldId, String newId, QBChatMessage qbChatMessage,
                              String from) {
        activity.runOnUiThread(new FileSendSuccess(this, qbChatMessage, oldId));
    }

    @Override
    public void onSending(String oldId, QBChatMessage qbChatMessage, String id) {
        activity.onSendingAddNewMessage(qbChatMessage, id, oldId);
    }

    @Override
    public void onSendFailure(JSONObject errorInfo, QBChatMessage message,
                              String errorMsg) {
        activity.onSendFailureNotify(errorInfo, message);
    }

    @Override
    public void onFileFailure(final QBChatMessage message, String oldId) {
        Log.d("fileFailureMessage5", message.getId());
        message.setSendState(QBMessageState.FILEFAILURE);
        // Observers are told by message id to stop showing upload progress.
        ObserverManager.getInstance().notifyStopUploadObserver(message.getId());
        MessageDbManager.getInstance(activity).updateMessageSendStatus(message.getId(), message);
        BroadcastManager.getInstance(activity).sendBroadcast("change_message_state");
        activity.runOnUiThread(new FileFailureRefresh(this));
        // Posted after the refresh, so it runs second on the UI thread; getDialogId must not be
        // null.
        if (message.getDialogId().equals(activity.qbDialog.getDialogId())) {
            activity.runOnUiThread(new FileFailureHandler(this, message));
        }
    }
}
