package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.db.MessageDbManager;

class ChatActivityAddSendingMessageRunnable implements Runnable {
    final ChatActivity activity;
    final String messageId;
    final QBChatMessage message;

    ChatActivityAddSendingMessageRunnable(ChatActivity chatActivity, String messageId, QBChatMessage message) {
        this.activity = chatActivity;
        this.messageId = messageId;
        this.message = message;
    }

    @Override
    public void run() {
        // Runs on the UI thread.
        Log.e("onsending---2", "删除一次");
        // If messageId is already in sendMsgIds, the earlier entry with the same message id is
        // removed first, so the message is not listed twice.
        if (activity.sendMsgIds.contains(messageId)) {
            for (QBChatMessage qbChatMessage : activity.messageData) {
                if (qbChatMessage.getId().equals(message.getId())) {
                    Log.e("onsending---", "删除一次");
                    activity.messageData.remove(qbChatMessage);
                    // The break right after remove stops the iteration before the loop goes on
                    // over the changed list.
                    break;
                }
            }
            // If the current user is no longer an occupant, the message is marked failed and
            // stored that way before it is shown.
            if (!activity.qbDialog.getOccupants().contains(IMManager.getCurrentUser().getId())) {
                message.setSendState(QBMessageState.FAILURE);
                MessageDbManager.getInstance(activity).updateMessageSendStatus(messageId, message);
            }
            activity.showMessage(false, message);
        } else {
            Log.e("onsending---3", "删除一次" + messageId);
            activity.sendMsgIds.add(messageId);
            if (!activity.qbDialog.getOccupants().contains(IMManager.getCurrentUser().getId())) {
                message.setSendState(QBMessageState.FAILURE);
                MessageDbManager.getInstance(activity).updateMessageSendStatus(messageId, message);
            }
            activity.showMessage(false, message);
        }
        // Both branches end the same way: refresh is flagged, the list redrawn and scrolled to the
        // bottom.
        activity.needToRefresh = true;
        activity.chatAdapter.notifyDataSetChanged();
        activity.scrollMessageListDown();
    }
}
