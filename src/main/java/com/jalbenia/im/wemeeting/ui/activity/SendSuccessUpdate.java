/*
 * UI-thread step after a send succeeds: stores the send state, broadcasts the change and redraws
 * the chat list, like ChatSendSuccess but without a log line.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.utils.BroadcastManager;
import com.jalbenia.im.db.MessageDbManager;

class SendSuccessUpdate implements Runnable {

    final SendStatusListener owner;
    final String oldId;
    final QBChatMessage qbChatMessage;

    SendSuccessUpdate(SendStatusListener owner, String oldId, QBChatMessage qbChatMessage) {
        this.owner = owner;
        this.oldId = oldId;
        this.qbChatMessage = qbChatMessage;
    }

    @Override
    public void run() {
        // The row is found by oldId, the id held before sending, and written before the broadcast.
        MessageDbManager.getInstance(owner.activity).updateMessageSendStatus(oldId, qbChatMessage);
        BroadcastManager.getInstance(owner.activity).sendBroadcast("change_message_state");
        owner.activity.chatAdapter.notifyDataSetChanged();
    }
}
