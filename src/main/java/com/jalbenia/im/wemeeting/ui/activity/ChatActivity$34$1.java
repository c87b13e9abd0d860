package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.utils.BroadcastManager;
import com.jalbenia.im.db.MessageDbManager;

class ChatActivity$34$1 implements Runnable {
    final ChatActivity$34 listener;
    final String oldId;
    final QBChatMessage qbChatMessage;

    ChatActivity$34$1(ChatActivity$34 chatActivity$34, String str, QBChatMessage qBChatMessage) {
        listener = chatActivity$34;
        oldId = str;
        qbChatMessage = qBChatMessage;
    }

    @Override
    public void run() {
        MessageDbManager.getInstance(listener.activity).updateMessageSendStatus(oldId, qbChatMessage);
        BroadcastManager.getInstance(listener.activity).sendBroadcast("change_message_state");
        Log.e("sendMyLocationMessage", "=====================success");
        listener.activity.chatAdapter.notifyDataSetChanged();
    }
}
