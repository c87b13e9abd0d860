package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.chat.listeners.MessageSendListener;
import com.jalbenia.im.chat.model.QBChatMessage;

import org.json.JSONObject;

/**
 * Each callback forwards to the activity. Success is posted to the UI thread first, and
 * onFileFailure is left empty, so file errors change nothing here.
 */
class ChatActivityLocationSendListener implements MessageSendListener {
    final ChatActivity activity;

    ChatActivityLocationSendListener(ChatActivity chatActivity) {
        activity = chatActivity;
    }

    @Override
    public void onSending(String oldId, QBChatMessage qbChatMessage, String data) {
        activity.onSendingAddNewMessage(qbChatMessage, data, oldId);
    }

    @Override
    public void onSendSuccess(String oldId, String newId, QBChatMessage qbChatMessage, String data) {
        // The adapter refresh inside must happen on the UI thread, so the update is posted rather
        // than run here.
        activity.runOnUiThread(new ChatActivityLocationSendSuccessRunnable(this, oldId, qbChatMessage));
    }

    @Override
    public void onSendFailure(JSONObject jsonObject, QBChatMessage qbChatMessage, String data) {
        activity.onSendFailureNotify(jsonObject, qbChatMessage);
    }

    @Override
    public void onFileFailure(QBChatMessage qbChatMessage, String data) {
    }
}
