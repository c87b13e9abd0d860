package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.utils.BroadcastManager;
import com.jalbenia.im.db.MessageDbManager;

/**
 * Posted to the UI thread because it ends by touching the adapter.
 */
class ChatActivity$4$1 implements Runnable {
    final ChatActivity$4 this$1;
    final QBChatMessage val$qbChatMessage;
    final String val$oldId;

    ChatActivity$4$1(ChatActivity$4 listener, String oldId, QBChatMessage qbChatMessage) {
        this.this$1 = listener;
        this.val$oldId = oldId;
        this.val$qbChatMessage = qbChatMessage;
    }

    public void run() {
        // The database row is updated first, so broadcast receivers and the redraw read the new
        // send status.
        MessageDbManager.getInstance(this.this$1.this$0).updateMessageSendStatus(this.val$oldId, this.val$qbChatMessage);
        BroadcastManager.getInstance(this.this$1.this$0).sendBroadcast("change_message_state");
        this.this$1.this$0.chatAdapter.notifyDataSetChanged();
    }
}
