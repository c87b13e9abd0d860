/*
 * Records each stage of a forwarded copy's send in MessageDbManager and announces it through
 * BroadcastManager. Every callback reaches the activity through the click listener that created
 * this one.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.chat.listeners.MessageSendListener;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.core.utils.BroadcastManager;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.db.QbDialogDbManager;

import org.json.JSONObject;

/**
 * Send callbacks for one forwarded copy: the copy is stored in its dialog while it is sent, and
 * each outcome is written to the store before "change_message_state" is broadcast.
 */
class ForwardCreateDialogCopySendListener implements MessageSendListener {
    final ForwardCreateDialogSendClickListener clickListener;

    ForwardCreateDialogCopySendListener(ForwardCreateDialogSendClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onSending(String msgType, QBChatMessage message, String dialogId) {
        // The dialog is looked up by the id the sender passes, so the copy is saved under its own
        // target dialog.
        QBChatDialog dialog = QbDialogDbManager.getInstance(clickListener.activity).getDialogById(dialogId);
        MessageDbManager.getInstance(clickListener.activity).saveMessage(message, dialog);
        // Saving comes first, so the status update has a stored row to act on.
        MessageDbManager.getInstance(clickListener.activity).updateMessageSendStatus(message.getId(), message);
        BroadcastManager.getInstance(clickListener.activity).sendBroadcast("change_message_state");
    }

    @Override
    public void onSendSuccess(String oldId, String msgType, QBChatMessage message, String dialogId) {
        // The row is updated under the first argument, and the message passed in supplies the
        // stored state.
        MessageDbManager.getInstance(clickListener.activity).updateMessageSendStatus(oldId, message);
        BroadcastManager.getInstance(clickListener.activity).sendBroadcast("change_message_state");
    }

    @Override
    public void onSendFailure(JSONObject error, QBChatMessage message, String dialogId) {
        // The state is set on the message before the update because the update writes that object.
        message.setSendState(QBMessageState.FAILURE);
        MessageDbManager.getInstance(clickListener.activity).updateMessageSendStatus(message.getId(), message);
        BroadcastManager.getInstance(clickListener.activity).sendBroadcast("change_message_state");
    }

    @Override
    public void onFileFailure(QBChatMessage message, String dialogId) {
        // File failures store FILEFAILURE, which keeps them apart from the FAILURE stored by
        // onSendFailure.
        message.setSendState(QBMessageState.FILEFAILURE);
        MessageDbManager.getInstance(clickListener.activity).updateMessageSendStatus(message.getId(), message);
        BroadcastManager.getInstance(clickListener.activity).sendBroadcast("change_message_state");
    }
}
