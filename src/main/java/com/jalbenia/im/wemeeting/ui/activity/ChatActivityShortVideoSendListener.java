/*
 * Bridges the send callbacks of a short-video message to the chat activity: sending and failure go
 * straight to activity methods, success is wrapped in a runnable and posted to the UI thread, and
 * a file failure is ignored.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.chat.listeners.MessageSendListener;
import com.jalbenia.im.chat.model.QBChatMessage;

import org.json.JSONObject;

class ChatActivityShortVideoSendListener implements MessageSendListener {
    final ChatActivity activity;

    ChatActivityShortVideoSendListener(ChatActivity chatActivity) {
        activity = chatActivity;
    }

    @Override
    public void onSending(String oldId, QBChatMessage qbChatMessage, String data) {
        activity.onSendingAddNewMessage(qbChatMessage, data, oldId);
    }

    @Override
    public void onSendSuccess(String oldId, String newId, QBChatMessage qbChatMessage, String data) {
        // newId and data are dropped here; the runnable gets only oldId and the message object.
        activity.runOnUiThread(new ChatActivityShortVideoSendSuccessRunnable(this, oldId, qbChatMessage));
    }

    @Override
    public void onSendFailure(JSONObject jsonObject, QBChatMessage qbChatMessage, String data) {
        activity.onSendFailureNotify(jsonObject, qbChatMessage);
    }

    @Override
    public void onFileFailure(QBChatMessage qbChatMessage, String data) {
    }
}
