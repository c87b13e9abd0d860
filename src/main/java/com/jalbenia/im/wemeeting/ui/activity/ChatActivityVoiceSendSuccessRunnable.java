package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.utils.BroadcastManager;
import com.jalbenia.im.db.MessageDbManager;

/**
 * Runs on the UI thread. It stores the send status for oldId, announces the change by broadcast,
 * and then redraws the message list.
 */
class ChatActivityVoiceSendSuccessRunnable implements Runnable {
    final ChatActivityVoiceSendListener listener;
    final String oldId;
    final QBChatMessage qbChatMessage;

    ChatActivityVoiceSendSuccessRunnable(ChatActivityVoiceSendListener listener, String oldId, QBChatMessage qbChatMessage) {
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
