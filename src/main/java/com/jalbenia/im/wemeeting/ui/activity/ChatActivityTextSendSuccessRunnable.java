package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.utils.BroadcastManager;
import com.jalbenia.im.db.MessageDbManager;

/**
 * Runs on the UI thread. It records the send state held by qbChatMessage under oldId, broadcasts
 * the change, and redraws the list.
 */
class ChatActivityTextSendSuccessRunnable implements Runnable {
    final ChatActivityTextSendListener listener;
    final String oldId;
    final QBChatMessage qbChatMessage;

    ChatActivityTextSendSuccessRunnable(ChatActivityTextSendListener listener, String oldId, QBChatMessage qbChatMessage) {
        this.listener = listener;
        this.oldId = oldId;
        this.qbChatMessage = qbChatMessage;
    }

    @Override
    public void run() {
        MessageDbManager.getInstance(listener.activity).updateMessageSendStatus(oldId, qbChatMessage);
        BroadcastManager.getInstance(listener.activity).sendBroadcast("change_message_state");
        // Logs oldId beside the id the message carries at this point.
        Log.e("onsending---8", "oldId--" + oldId + "newId--" + qbChatMessage.getId());
        listener.activity.chatAdapter.notifyDataSetChanged();
    }
}
