/*
 * UI-thread step for a file message that failed in the open dialog. A first failure records the id
 * in sendMsgIds; a repeat failure first removes the old copy from messageData. Either way the
 * message is shown again, needToRefresh is set, and the list is redrawn and scrolled down.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.db.MessageDbManager;

class FileFailureHandler implements Runnable {

    final FileSendListener owner;
    final QBChatMessage message;

    FileFailureHandler(FileSendListener owner, QBChatMessage message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {
        if (owner.activity.sendMsgIds.contains(message.getId())) {
            for (QBChatMessage messages : owner.activity.messageData) {
                if (messages.getId().equals(message.getId())) {
                    // The remove inside the for-each is followed at once by break, so the iterator
                    // is not advanced again and no ConcurrentModificationException is thrown.
                    owner.activity.messageData.remove(messages);
                    break;
                }
            }
            // The failure state is set and saved here only when the current user is not among the
            // dialog's occupants.
            if (!owner.activity.qbDialog.getOccupants()
                    .contains(IMManager.getCurrentUser().getId())) {
                message.setSendState(QBMessageState.FILEFAILURE);
                MessageDbManager.getInstance(owner.activity)
                        .updateMessageSendStatus(message.getId(), message);
            }
            owner.activity.showMessage(false, message);
        } else {
            owner.activity.sendMsgIds.add(message.getId());
            if (!owner.activity.qbDialog.getOccupants()
                    .contains(IMManager.getCurrentUser().getId())) {
                message.setSendState(QBMessageState.FILEFAILURE);
                MessageDbManager.getInstance(owner.activity)
                        .updateMessageSendStatus(message.getId(), message);
            }
            owner.activity.showMessage(false, message);
        }
        owner.activity.needToRefresh = true;
        owner.activity.chatAdapter.notifyDataSetChanged();
        owner.activity.scrollMessageListDown();
    }
}
