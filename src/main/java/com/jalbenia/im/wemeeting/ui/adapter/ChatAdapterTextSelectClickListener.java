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
 * Row click listener for edit mode. It toggles the checkbox by hand and keeps the selection holder
 * in step with it.
 */
class ChatAdapterTextSelectClickListener implements View.OnClickListener {
    final ChatAdapter.ViewHolder holder;
    final QBChatMessage chatMessage;
    final ChatAdapter adapter;

    ChatAdapterTextSelectClickListener(ChatAdapter adapter, QBChatMessage chatMessage, ChatAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.chatMessage = chatMessage;
        this.holder = holder;
    }

    public void onClick(View v) {
        // Only successfully sent messages can be selected. Outside edit mode, or in any other send
        // state, the click does nothing.
        if(ChatActivity.EDIT_MODE && this.chatMessage.getSendState().equals(QBMessageState.SUCCESS)) {
            if(this.holder.messageSelectorCheckBox.isChecked()) {
                this.holder.messageSelectorCheckBox.setChecked(false);
                SelectMessagesHodler.getInstance().removeMessage(this.chatMessage);
            } else {

                this.holder.messageSelectorCheckBox.setChecked(true);

                ChatMessageExtra extra = this.chatMessage.getExtra() != null ?  this.chatMessage.getExtra():new ChatMessageExtra();
                QBUser userInfo = QbUsersDbManager.getInstance(this.adapter.context).getUserInfoById(this.chatMessage.getSenderId());
                String nickName = NickNameDbHelper.getInstance(this.adapter.context).queryNickName(this.chatMessage.getDialogId(), this.chatMessage.getSenderId());

                // Same name priority as the checkbox listener: memo first, then the dialog
                // nickname, then the full name when the nickname is empty.
                if(userInfo != null && !TextUtils.isEmpty(userInfo.getMemo())) {
                    nickName = userInfo.getMemo();
                }else if(userInfo != null && TextUtils.isEmpty(nickName)) {
                    nickName = userInfo.getFullName();
                }

                extra.setSenderName(nickName);
                if(userInfo != null) {
                    extra.setSenderAvatar(userInfo.getSmallAvatar());
                }

                // The extra is attached before putMessage, so the holder receives the message with
                // its sender name and avatar already filled in.
                this.chatMessage.setExtra(extra);
                Log.e("SelectMessagesHodler--", String.valueOf(chatMessage.getBody()));
                SelectMessagesHodler.getInstance().putMessage(this.chatMessage);
            }
        }

    }
}
