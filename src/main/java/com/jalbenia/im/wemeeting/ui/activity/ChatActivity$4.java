package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.chat.listeners.MessageSendListener;
import com.jalbenia.im.chat.model.QBChatMessage;

import org.json.JSONObject;

/**
 * Forwards each send stage of a message to ChatActivity.
 */
class ChatActivity$4 implements MessageSendListener {
    final ChatActivity this$0;

    ChatActivity$4(ChatActivity activity) {
        this.this$0 = activity;
    }

    /**
     * File failures are ignored here.
     */
    public void onFileFailure(QBChatMessage message, String dialogId) {
    }

    public void onSendFailure(JSONObject error, QBChatMessage message, String dialogId) {
        this.this$0.onSendFailureNotify(error, message);
    }

    public void onSendSuccess(String oldId, String newId, QBChatMessage message, String dialogId) {
        // The success handling touches the adapter, so it is moved onto the UI thread.
        this.this$0.runOnUiThread(new ChatActivity$4$1(this, oldId, message));
    }

    public void onSending(String messageId, QBChatMessage message, String dialogId) {
        this.this$0.onSendingAddNewMessage(message, dialogId, messageId);
    }
}
