package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.utils.BroadcastManager;
import com.jalbenia.im.db.MessageDbManager;

/**
 * Runs on the UI thread. It stores the send status under oldId, broadcasts the state change, and
 * then refreshes the adapter, in that order.
 */
class ChatActivityLocationSendSuccessRunnable implements Runnable {
    final ChatActivityLocationSendListener listener;
    final String oldId;
    final QBChatMessage qbChatMessage;

    ChatActivityLocationSendSuccessRunnable(ChatActivityLocationSendListener listener, String oldId, QBChatMessage qbChatMessage) {
        this.listener = listener;
        this.oldId = oldId;
        this.qbChatMessage = qbChatMessage;
    }

    @Override
    public void run() {
        MessageDbManager.getInstance(listener.activity).updateMessageSendStatus(oldId, qbChatMessage);
        BroadcastManager.getInstance(listener.activity).sendBroadcast("change_message_state");
        Log.e("sendMyLocationMessage", "=====================success");
        listener.activity.chatAdapter.notifyDataSetChanged();
    }
}
