/*
 * UI-thread step after a successful send: stores the send state, broadcasts the change and redraws
 * the chat list.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.utils.BroadcastManager;
import com.jalbenia.im.db.MessageDbManager;

class ChatSendSuccess implements Runnable {

    final ChatSendListener owner;
    final String oldId;
    final QBChatMessage qbChatMessage;

    ChatSendSuccess(ChatSendListener owner, String oldId, QBChatMessage qbChatMessage) {
        this.owner = owner;
        this.oldId = oldId;
        this.qbChatMessage = qbChatMessage;
    }

    @Override
    public void run() {
        // The row is found by oldId, the id held before sending, and written before the broadcast,
        // so a receiver that reads it sees the new state.
        MessageDbManager.getInstance(owner.activity).updateMessageSendStatus(oldId, qbChatMessage);
        BroadcastManager.getInstance(owner.activity).sendBroadcast("change_message_state");
        Log.e("sendMyLocationMessage", "=====================success");
        owner.activity.chatAdapter.notifyDataSetChanged();
    }
}
