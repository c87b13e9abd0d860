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
class ChatAdapter$10 implements View.OnClickListener {
    final ChatAdapter.ViewHolder val$holder;
    final QBChatMessage val$chatMessage;
    final ChatAdapter this$0;

    ChatAdapter$10(ChatAdapter adapter, QBChatMessage chatMessage, ChatAdapter.ViewHolder holder) {
        this.this$0 = adapter;
        this.val$chatMessage = chatMessage;
        this.val$holder = holder;
    }

    public void onClick(View v) {
        // Only successfully sent messages can be selected. Outside edit mode, or in any other send
        // state, the click does nothing.
        if(ChatActivity.EDIT_MODE && this.val$chatMessage.getSendState().equals(QBMessageState.SUCCESS)) {
            if(this.val$holder.messageSelectorCheckBox.isChecked()) {
                this.val$holder.messageSelectorCheckBox.setChecked(false);
                SelectMessagesHodler.getInstance().removeMessage(this.val$chatMessage);
            } else {

                this.val$holder.messageSelectorCheckBox.setChecked(true);

                ChatMessageExtra extra = this.val$chatMessage.getExtra() != null ?  this.val$chatMessage.getExtra():new ChatMessageExtra();
                QBUser userInfo = QbUsersDbManager.getInstance(this.this$0.context).getUserInfoById(this.val$chatMessage.getSenderId());
                String nickName = NickNameDbHelper.getInstance(this.this$0.context).queryNickName(this.val$chatMessage.getDialogId(), this.val$chatMessage.getSenderId());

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
                this.val$chatMessage.setExtra(extra);
                Log.e("SelectMessagesHodler--", String.valueOf(val$chatMessage.getBody()));
                SelectMessagesHodler.getInstance().putMessage(this.val$chatMessage);
            }
        }

    }
}
