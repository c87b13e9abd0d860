package com.jalbenia.im.wemeeting.ui.adapter;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.jalbenia.im.chat.model.ChatMessageExtra;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.db.NickNameDbHelper;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;
import com.jalbenia.im.wemeeting.ui.util.SelectMessagesHodler;

/**
 * Toggles selection while in edit mode; only messages in SUCCESS state can be selected.
 */
class ChatAdapterRowSelectClickListener implements View.OnClickListener {
    final ChatAdapter adapter;
    final QBChatMessage chatMessage;
    final ChatAdapter.ViewHolder holder;

    ChatAdapterRowSelectClickListener(ChatAdapter chatAdapter, QBChatMessage chatMessage, ChatAdapter.ViewHolder viewHolder) {
        this.adapter = chatAdapter;
        this.chatMessage = chatMessage;
        this.holder = viewHolder;
    }

    @Override
    public void onClick(View v) {
        if (ChatActivity.EDIT_MODE && this.chatMessage.getSendState().equals(QBMessageState.SUCCESS)) {
            QBUser sender;
            // A tap on a checked row unselects it and returns before any sender lookup.
            if (this.holder.messageSelectorCheckBox.isChecked()) {
                this.holder.messageSelectorCheckBox.setChecked(false);
                SelectMessagesHodler.getInstance().removeMessage(this.chatMessage);
                return;
            }
            this.holder.messageSelectorCheckBox.setChecked(true);
            ChatMessageExtra qbChatMessageExtra;
            if (this.chatMessage.getExtra() != null) {
                qbChatMessageExtra = this.chatMessage.getExtra();
            } else {
                qbChatMessageExtra = new ChatMessageExtra();
            }
            sender = QbUsersDbManager.getInstance(this.adapter.context).getUserInfoById(this.chatMessage.getSenderId());
            String nickname = NickNameDbHelper.getInstance(this.adapter.context).queryNickName(this.chatMessage.getDialogId(), this.chatMessage.getSenderId());
            // Name priority is the sender's memo, then the per-dialog nickname, then the full
            // name; with no local sender record the nickname is used as is.
            if (sender != null && !TextUtils.isEmpty(sender.getMemo())) {
                nickname = sender.getMemo();
            } else if (TextUtils.isEmpty(nickname) && sender != null) {
                nickname = sender.getFullName();
            }
            qbChatMessageExtra.setSenderName(nickname);
            if (sender != null) {
                qbChatMessageExtra.setSenderAvatar(sender.getSmallAvatar());
            }
            // Sender name and avatar are written to the extra before the message enters the
            // selection holder.
            this.chatMessage.setExtra(qbChatMessageExtra);
            Log.e("SelectMessagesHodler--", String.valueOf(this.chatMessage.getBody()));
            SelectMessagesHodler.getInstance().putMessage(this.chatMessage);
        }
    }
}
