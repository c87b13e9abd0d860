package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.chat.listeners.MessageSendListener;
import com.jalbenia.im.chat.model.QBChatMessage;

import org.json.JSONObject;

/**
 * Forwards each send stage of a message to ChatActivity.
 */
class ChatActivityBusinessCardSendListener implements MessageSendListener {
    final ChatActivity activity;

    ChatActivityBusinessCardSendListener(ChatActivity activity) {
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
        this.activity.runOnUiThread(new ChatActivityBusinessCardSendSuccessRunnable(this, oldId, message));
    }

    public void onSending(String messageId, QBChatMessage message, String dialogId) {
        this.activity.onSendingAddNewMessage(message, dialogId, messageId);
    }
}
