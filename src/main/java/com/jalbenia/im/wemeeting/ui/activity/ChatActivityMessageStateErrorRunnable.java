package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.chat.model.ChatMessageExtra;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.helper.StringifyArrayList;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;

import org.json.JSONObject;

/**
 * Posted to the UI thread by the "change_message_state" receiver. It reacts to the "code" field of
 * the nested error object.
 */
class ChatActivityMessageStateErrorRunnable implements Runnable {

    final ChatActivityBroadcastReceiver receiver;
    final JSONObject error;

    ChatActivityMessageStateErrorRunnable(ChatActivityBroadcastReceiver receiver, JSONObject error) {
        this.receiver = receiver;
        this.error = error;
    }

    @Override
    public void run() {
        // Not a friend of the opponent yet: insert a local system hint into the chat
        if (error.optInt("code") == 31102) {
            QBChatMessage qbChatMessage = new QBChatMessage();
            final ChatMessageExtra chatMessageExtra = new ChatMessageExtra();
            // Picks the other occupant: index 1 if the current user is at index 0, otherwise index
            // 0. The list must therefore hold two entries whenever the current user is listed
            // first.
            StringifyArrayList<String> occupantsIds = receiver.activity.qbDialog.getOccupantsIds();
            int opponentIndex = 0;
            if (occupantsIds.get(opponentIndex).equals(SharedPreferencesUtil.getQbUser().getId())) {
                occupantsIds = receiver.activity.qbDialog.getOccupantsIds();
                opponentIndex = 1;
            }
            else {
                occupantsIds = receiver.activity.qbDialog.getOccupantsIds();
            }
            String opponentId = occupantsIds.get(opponentIndex);
            chatMessageExtra.setOppcantId(opponentId);
            chatMessageExtra.setMemo(receiver.activity.usersDbManager.getUserMemo(opponentId) == null ? null : receiver.activity.usersDbManager.getUserMemo(opponentId));
            qbChatMessage.setSenderId("system");
            qbChatMessage.setBody("您还不是他（她）的好友，请先发送朋友验证请求，对方验证通过后，才能聊天。立即添加");
            qbChatMessage.setDateSent(System.currentTimeMillis());
            qbChatMessage.setExtra(chatMessageExtra);
            qbChatMessage.setDialogId(receiver.activity.qbDialog.getDialogId());
            // The hint is saved to the database even when the adapter is null, so it still shows
            // when the chat is reloaded.
            receiver.activity.messageDbManager.saveMessage(qbChatMessage, MainActivity.chattingDialog);
            if (receiver.activity.chatAdapter != null) {
                receiver.activity.chatAdapter.add(qbChatMessage);
                receiver.activity.scrollMessageListDown();
            }
        }
        else if (error.optInt("code") == 404) {
            receiver.activity.runOnUiThread(new NotifyChangedTask(this));
            // This already runs on the UI thread, so the toast is shown directly.
            Toaster.shortToast("你已被移出群聊");
        }
        else {
            receiver.activity.runOnUiThread(new NotifyChangedScrollTask(this));
        }
    }
}
