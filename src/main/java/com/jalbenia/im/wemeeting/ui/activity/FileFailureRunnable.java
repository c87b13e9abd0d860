/*
 * Runs on the UI thread after a file send fails for the open dialog, and puts the failed message
 * into the chat list. sendMsgIds decides the path: a new id is recorded and shown, while a known
 * id first has its old entry removed from messageData. Either way the list is flagged for refresh,
 * redrawn and scrolled down.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.db.MessageDbManager;

class FileFailureRunnable implements Runnable {
    private final ChatMessageSendListener outer;
    private final QBChatMessage message;

    FileFailureRunnable(ChatMessageSendListener outer, QBChatMessage message) {
        this.outer = outer;
        this.message = message;
    }

    @Override
    public void run() {
        //修改历史消息列表中消息的状态
        if (!outer.activity.sendMsgIds.contains(message.getId())) {
            outer.activity.sendMsgIds.add(message.getId());
            // When the current user is not an occupant of the dialog, the failure state is set
            // again and persisted before the message is shown.
            if (!outer.activity.qbDialog.getOccupants().contains(IMManager.getCurrentUser().getId())) {
                message.setSendState(QBMessageState.FILEFAILURE);
                MessageDbManager.getInstance(outer.activity)
                        .updateMessageSendStatus(message.getId(), message);
            }
            outer.activity.showMessage(false, message);
        } else {
            for (QBChatMessage oldMessage : outer.activity.messageData) {
                if (oldMessage.getId().equals(message.getId())) {
                    // The removal inside the for-each is followed at once by break, so the
                    // iterator is not advanced after the list changes.
                    outer.activity.messageData.remove(oldMessage);
                    break;
                }
            }
            if (!outer.activity.qbDialog.getOccupants().contains(IMManager.getCurrentUser().getId())) {
                message.setSendState(QBMessageState.FILEFAILURE);
                MessageDbManager.getInstance(outer.activity)
                        .updateMessageSendStatus(message.getId(), message);
            }
            outer.activity.showMessage(false, message);

        }
        outer.activity.needToRefresh = true;
        outer.activity.chatAdapter.notifyDataSetChanged();
        outer.activity.scrollMessageListDown();
    }
}
