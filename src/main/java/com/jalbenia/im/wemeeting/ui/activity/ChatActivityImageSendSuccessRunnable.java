package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.utils.BroadcastManager;
import com.jalbenia.im.db.MessageDbManager;

/**
 * Reaches the activity through the listener's sendThread.
 */
class ChatActivityImageSendSuccessRunnable implements Runnable {
    final ChatActivityImageSendListener listener;
    final String oldId;
    final QBChatMessage qbChatMessage;

    ChatActivityImageSendSuccessRunnable(ChatActivityImageSendListener listener, String oldId, QBChatMessage qbChatMessage) {
        this.listener = listener;
        this.oldId = oldId;
        this.qbChatMessage = qbChatMessage;
    }

    /**
     * This runs on the UI thread, so refreshing the adapter after saving the status and
     * broadcasting is allowed.
     */
    @Override
    public void run() {
        MessageDbManager.getInstance(listener.sendThread.activity).updateMessageSendStatus(oldId, qbChatMessage);
        BroadcastManager.getInstance(listener.sendThread.activity).sendBroadcast("change_message_state");
        Log.e("sendMyLocationMessage", "=====================success");
        listener.sendThread.activity.chatAdapter.notifyDataSetChanged();
    }
}
