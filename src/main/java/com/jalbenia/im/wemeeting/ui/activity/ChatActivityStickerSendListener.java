package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.chat.listeners.MessageSendListener;
import com.jalbenia.im.chat.model.QBChatMessage;

import org.json.JSONObject;

/**
 * Same callback set as the other send listeners. The activity handles sending and failure, success
 * is posted to the UI thread, and file failure does nothing.
 */
class ChatActivityStickerSendListener implements MessageSendListener {
    final ChatActivity activity;

    ChatActivityStickerSendListener(ChatActivity chatActivity) {
        activity = chatActivity;
    }

    @Override
    public void onSending(String oldId, QBChatMessage qbChatMessage, String data) {
        activity.onSendingAddNewMessage(qbChatMessage, data, oldId);
    }

    @Override
    public void onSendSuccess(String oldId, String newId, QBChatMessage qbChatMessage, String data) {
        // Adapter changes belong on the UI thread, hence runOnUiThread.
        activity.runOnUiThread(new ChatActivityStickerSendSuccessRunnable(this, oldId, qbChatMessage));
    }

    @Override
    public void onSendFailure(JSONObject jsonObject, QBChatMessage qbChatMessage, String data) {
        activity.onSendFailureNotify(jsonObject, qbChatMessage);
    }

    @Override
    public void onFileFailure(QBChatMessage qbChatMessage, String data) {
    }
}
