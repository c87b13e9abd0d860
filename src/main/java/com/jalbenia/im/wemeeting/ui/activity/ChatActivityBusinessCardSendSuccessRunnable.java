package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.utils.BroadcastManager;
import com.jalbenia.im.db.MessageDbManager;

/**
 * Posted to the UI thread because it ends by touching the adapter.
 */
class ChatActivityBusinessCardSendSuccessRunnable implements Runnable {
    final ChatActivityBusinessCardSendListener listener;
    final QBChatMessage qbChatMessage;
    final String oldId;

    ChatActivityBusinessCardSendSuccessRunnable(ChatActivityBusinessCardSendListener listener, String oldId, QBChatMessage qbChatMessage) {
        this.listener = listener;
        this.oldId = oldId;
        this.qbChatMessage = qbChatMessage;
    }

    public void run() {
        // The database row is updated first, so broadcast receivers and the redraw read the new
        // send status.
        MessageDbManager.getInstance(this.listener.activity).updateMessageSendStatus(this.oldId, this.qbChatMessage);
        BroadcastManager.getInstance(this.listener.activity).sendBroadcast("change_message_state");
        this.listener.activity.chatAdapter.notifyDataSetChanged();
    }
}
