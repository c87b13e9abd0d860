/*
 * Receives send-status callbacks for a chat message and forwards them to ChatActivity. Success is
 * posted to the UI thread as a ChatSendSuccess task, while sending and failure notices call the
 * activity directly on whichever thread delivers them.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.chat.listeners.MessageSendListener;
import com.jalbenia.im.chat.model.QBChatMessage;

import org.json.JSONObject;

class ChatSendListener implements MessageSendListener {

    final ChatActivity activity;

    ChatSendListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSendSuccess(String oldId, String newId, QBChatMessage qbChatMessage,
                              String from) {
        activity.runOnUiThread(new ChatSendSuccess(this, oldId, qbChatMessage));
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
     * Upload failures are ignored here; FileSendListener is the listener that acts on them.
     */
    @Override
    public void onFileFailure(QBChatMessage qbchatMessage, String oldId) {
    }
}
