package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.utils.BroadcastManager;
import com.jalbenia.im.db.MessageDbManager;

/**
 * UI-thread step after a successful send: the status is saved for oldId, a broadcast is sent, and
 * the adapter is refreshed.
 */
class ChatActivityStickerSendSuccessRunnable implements Runnable {
    final ChatActivityStickerSendListener listener;
    final String oldId;
    final QBChatMessage qbChatMessage;

    ChatActivityStickerSendSuccessRunnable(ChatActivityStickerSendListener listener, String oldId, QBChatMessage qbChatMessage) {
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
