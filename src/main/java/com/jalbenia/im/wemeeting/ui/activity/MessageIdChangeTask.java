/*
 * Replaces one message's id in the activity's messageData with a new id and marks that message
 * SUCCESS, then refreshes the adapter and scrolls the list down.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBMessageState;

 class MessageIdChangeTask implements Runnable {
 final ChatActivityBroadcastReceiver receiver;
 final String messageOldId;
 final String messageNewId;

    MessageIdChangeTask(ChatActivityBroadcastReceiver receiver,String messageOldId,String messageNewId) {
        this.receiver = receiver;
        this.messageOldId = messageOldId;
        this.messageNewId = messageNewId;
    }

    @Override
    public void run() {
        // Only the first message whose id equals messageOldId is changed; when none matches, the
        // list is still refreshed and scrolled.
        for (QBChatMessage qb : receiver.activity.messageData) {
            if (qb.getId().equals(messageOldId)) {
                qb.setId(messageNewId);
                qb.setSendState(QBMessageState.SUCCESS);
                Log.e("change_message_state---", "SENDING==success");
                break;
            }
        }
        receiver.activity.chatAdapter.notifyDataSetChanged();
        receiver.activity.scrollMessageListDown();
    }
}
