/*
 * Receives send callbacks and forwards them to ChatActivity: success is posted to the UI thread as
 * SendSuccessUpdate, while sending and failure notices call the activity on the calling thread.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.chat.listeners.MessageSendListener;
import com.jalbenia.im.chat.model.QBChatMessage;

import org.json.JSONObject;

class SendStatusListener implements MessageSendListener {

    final ChatActivity activity;

    SendStatusListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSendSuccess(String oldId, String newId, QBChatMessage qbChatMessage,
                              String from) {
        activity.runOnUiThread(new SendSuccessUpdate(this, oldId, qbChatMessage));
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

    /**
     * Upload failures are ignored; FileSendListener is the listener that acts on them.
     */
    @Override
    public void onFileFailure(QBChatMessage qbchatMessage, String oldId) {
    }
}
