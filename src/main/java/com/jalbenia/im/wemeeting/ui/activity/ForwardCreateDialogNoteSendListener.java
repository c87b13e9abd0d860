package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.chat.listeners.MessageSendListener;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.core.utils.BroadcastManager;

import org.json.JSONObject;

/**
 * Send callbacks for the note typed when forwarding. Each outcome writes to the database before it
 * broadcasts "change_message_state", so receivers that reload from the store see the new state.
 */
class ForwardCreateDialogNoteSendListener implements MessageSendListener {
    final ForwardCreateDialogSendClickListener clickListener;

    ForwardCreateDialogNoteSendListener(ForwardCreateDialogSendClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onSendSuccess(String chatJid, String id, QBChatMessage chatMessage, String oldId) {
        MessageDbManager.getInstance(this.clickListener.activity).updateMessageSendStatus(chatJid, chatMessage);
        BroadcastManager.getInstance(this.clickListener.activity).sendBroadcast("change_message_state");
    }

    @Override
    public void onSending(String message, QBChatMessage chatMessage, String id) {
        // The row is saved before its status is updated, so the update has a stored row to act on.
        MessageDbManager.getInstance(this.clickListener.activity.context).saveMessage(chatMessage, MainActivity.chattingDialog);
        MessageDbManager.getInstance(this.clickListener.activity).updateMessageSendStatus(chatMessage.getId(), chatMessage);
        BroadcastManager.getInstance(this.clickListener.activity).sendBroadcast("change_message_state");
    }

    @Override
    public void onSendFailure(JSONObject message, QBChatMessage chatMessage, String dialogJid) {
        // The state is set on the in-memory message first because the following update writes that
        // object.
        chatMessage.setSendState(QBMessageState.FAILURE);
        MessageDbManager.getInstance(this.clickListener.activity).updateMessageSendStatus(chatMessage.getId(), chatMessage);
        BroadcastManager.getInstance(this.clickListener.activity).sendBroadcast("change_message_state");
    }

    @Override
    public void onFileFailure(QBChatMessage message, String id) {
    }
}
