package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.chat.listeners.MessageSendListener;
import com.jalbenia.im.chat.model.QBChatMessage;

import org.json.JSONObject;

/**
 * Callbacks for the image send started on the worker thread. Each forwards to the activity, and
 * success is posted to the UI thread before the adapter is touched. Success and failure end the
 * worker thread's loop.
 */
class ChatActivityImageSendListener implements MessageSendListener {
    final ChatActivityImageSendThread sendThread;

    ChatActivityImageSendListener(ChatActivityImageSendThread sendThread) {
        this.sendThread = sendThread;
    }

    @Override
    public void onSending(String oldId, QBChatMessage qbChatMessage, String data) {
        sendThread.activity.onSendingAddNewMessage(qbChatMessage, data, oldId);
    }

    @Override
    public void onSendSuccess(String oldId, String newId, QBChatMessage qbChatMessage, String data) {
        sendThread.activity.runOnUiThread(new ChatActivityImageSendSuccessRunnable(this, oldId, qbChatMessage));
        sendThread.looper.quitSafely();
    }

    @Override
    public void onSendFailure(JSONObject jsonObject, QBChatMessage qbChatMessage, String data) {
        sendThread.activity.onSendFailureNotify(jsonObject, qbChatMessage);
        sendThread.looper.quitSafely();
    }

    @Override
    public void onFileFailure(QBChatMessage qbChatMessage, String data) {
    }
}
