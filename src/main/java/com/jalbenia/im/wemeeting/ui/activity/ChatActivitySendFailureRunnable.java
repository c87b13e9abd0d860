package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.chat.model.ChatMessageExtra;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;

import org.json.JSONObject;

class ChatActivitySendFailureRunnable implements Runnable {
    final ChatActivity activity;
    final JSONObject error;

    ChatActivitySendFailureRunnable(ChatActivity activity, JSONObject error) {
        this.activity = activity;
        this.error = error;
    }

    public void run() {
        if (this.error.optInt("errorCode") == 31102) {
            // Not friends yet: insert a local system hint into the conversation
            QBChatMessage msg = new QBChatMessage();
            ChatMessageExtra extra = new ChatMessageExtra();
            String oppcantId;
            // Picks the occupant that is not the current user, so the dialog must list at least
            // two occupant ids.
            if (this.activity.qbDialog.getOccupantsIds().get(0).equals(SharedPreferencesUtil.getQbUser().getId())) {
                oppcantId = this.activity.qbDialog.getOccupantsIds().get(1);
            } else {
                oppcantId = this.activity.qbDialog.getOccupantsIds().get(0);
            }
            extra.setOppcantId(oppcantId);
            extra.setMemo(this.activity.usersDbManager.getUserMemo(oppcantId) == null ? null : this.activity.usersDbManager.getUserMemo(oppcantId));
            // The "system" sender id marks this as a locally made hint, not a message from either
            // user.
            msg.setSenderId("system");
            msg.setBody("您还不是他（她）的好友，请先发送朋友验证请求，对方验证通过后，才能聊天。立即添加");
            msg.setDateSent(System.currentTimeMillis());
            // Runs the error handling for a failed send, branching on the errorCode field of the
            // error JSON.
            msg.setExtra(extra);
            msg.setDialogId(this.activity.qbDialog.getDialogId());
            // Stored before the adapter update, so the hint still survives a reload when the
            // adapter is null.
            this.activity.messageDbManager.saveMessage(msg, MainActivity.chattingDialog);
            if (this.activity.chatAdapter != null) {
                this.activity.chatAdapter.add(msg);
                this.activity.scrollMessageListDown();
            }
        } else if (this.error.optInt("errorCode") == 50001) {
            this.activity.runOnUiThread(new ChatActivityRemovedFromGroupRefreshRunnable(this));
            // The toast is raised here directly, not from the posted runnable.
            Toaster.shortToast("你已被移出群聊");
        } else {
            this.activity.runOnUiThread(new ChatActivitySendFailureRefreshRunnable(this));
        }
    }
}
