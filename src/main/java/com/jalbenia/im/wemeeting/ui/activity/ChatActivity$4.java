package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.chat.listeners.MessageSendListener;
import com.jalbenia.im.chat.model.QBChatMessage;

import org.json.JSONObject;

/**
 * Forwards each send stage of a message to ChatActivity.
 */
class ChatActivity$4 implements MessageSendListener {
    final ChatActivity activity;

    ChatActivity$4(ChatActivity activity) {
        this.activity = activity;
    }

    /**
     * File failures are ignored here.
     */
    public void onFileFailure(QBChatMessage message, String dialogId) {
    }

    public void onSendFailure(JSONObject error, QBChatMessage message, String dialogId) {
        this.activity.onSendFailureNotify(error, message);
    }

    public void onSendSuccess(String oldId, String newId, QBChatMessage message, String dialogId) {
        // The success handling touches the adapter, so it is moved onto the UI thread.
        this.activity.runOnUiThread(new ChatActivity$4$1(this, oldId, message));
    }

    public void onSending(String messageId, QBChatMessage message, String dialogId) {
        this.activity.onSendingAddNewMessage(message, dialogId, messageId);
    }
}
