package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.chat.listeners.MessageSendListener;
import com.jalbenia.im.chat.model.QBChatMessage;

import org.json.JSONObject;

/**
 * Sending adds the message to the activity. Success is posted to the UI thread, failure is
 * reported, and file failures are ignored.
 */
class ChatActivityTextSendListener implements MessageSendListener {
    final ChatActivity activity;

    ChatActivityTextSendListener(ChatActivity chatActivity) {
        activity = chatActivity;
    }

    @Override
    public void onSending(String oldId, QBChatMessage qbChatMessage, String data) {
        activity.onSendingAddNewMessage(qbChatMessage, data, oldId);
    }

    @Override
    public void onSendSuccess(String oldId, String newId, QBChatMessage qbChatMessage, String data) {
        // Posted so that the database update and adapter refresh run on the UI thread.
        activity.runOnUiThread(new ChatActivityTextSendSuccessRunnable(this, oldId, qbChatMessage));
    }

    @Override
    public void onSendFailure(JSONObject jsonObject, QBChatMessage qbChatMessage, String data) {
        activity.onSendFailureNotify(jsonObject, qbChatMessage);
    }

    @Override
    public void onFileFailure(QBChatMessage qbChatMessage, String data) {
    }
}
