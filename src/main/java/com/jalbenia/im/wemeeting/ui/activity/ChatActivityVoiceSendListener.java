package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.chat.listeners.MessageSendListener;
import com.jalbenia.im.chat.model.QBChatMessage;

import org.json.JSONObject;

/**
 * On sending, the message is added. On success, the update is posted to the UI thread. Failure is
 * reported, and file failures do nothing.
 */
class ChatActivityVoiceSendListener implements MessageSendListener {
    final ChatActivity activity;

    ChatActivityVoiceSendListener(ChatActivity chatActivity) {
        activity = chatActivity;
    }

    @Override
    public void onSending(String oldId, QBChatMessage qbChatMessage, String data) {
        activity.onSendingAddNewMessage(qbChatMessage, data, oldId);
    }

    @Override
    public void onSendSuccess(String oldId, String newId, QBChatMessage qbChatMessage, String data) {
        // The update is posted to the UI thread because the adapter may only be touched there.
        activity.runOnUiThread(new ChatActivityVoiceSendSuccessRunnable(this, oldId, qbChatMessage));
    }

    @Override
    public void onSendFailure(JSONObject jsonObject, QBChatMessage qbChatMessage, String data) {
        activity.onSendFailureNotify(jsonObject, qbChatMessage);
    }

    @Override
    public void onFileFailure(QBChatMessage qbChatMessage, String data) {
    }
}
