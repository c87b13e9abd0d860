package com.jalbenia.im.wemeeting.ui.adapter;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.jalbenia.im.chat.model.ChatMessageExtra;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.db.NickNameDbHelper;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.wemeeting.ui.util.SelectMessagesHodler;

/**
 * Click listener for a message's selection checkbox. It reads the checkbox state at click time:
 * checked adds the message to the shared selection holder, unchecked removes it.
 */
class ChatAdapter$1 implements View.OnClickListener {
    final ChatAdapter.ViewHolder val$holder;
    final QBChatMessage val$chatMessage;
    final ChatAdapter this$0;

    ChatAdapter$1(ChatAdapter adapter, ChatAdapter.ViewHolder holder, QBChatMessage chatMessage) {
        this.this$0 = adapter;
        this.val$holder = holder;
        this.val$chatMessage = chatMessage;
    }

    public void onClick(View v) {
        if(this.val$holder.messageSelectorCheckBox.isChecked()) {
            ChatMessageExtra extra = this.val$chatMessage.getExtra() != null ?  this.val$chatMessage.getExtra():new ChatMessageExtra();
            QBUser userInfo = QbUsersDbManager.getInstance(this.this$0.context).getUserInfoById(this.val$chatMessage.getSenderId());
            String nickName = NickNameDbHelper.getInstance(this.this$0.context).queryNickName(this.val$chatMessage.getDialogId(), this.val$chatMessage.getSenderId());

            // Sender name priority is the user's memo, then the per-dialog nickname, then the full
            // name, which is used only when the nickname is empty. With no cached user, the
            // nickname is kept even if it is empty.
            if(userInfo != null && !TextUtils.isEmpty(userInfo.getMemo())) {
                nickName = userInfo.getMemo();
            }else if(userInfo != null && TextUtils.isEmpty(nickName)) {
                nickName = userInfo.getFullName();
            }

            extra.setSenderName(nickName);
            if(userInfo != null) {
                extra.setSenderAvatar(userInfo.getSmallAvatar());
            }

            // The extra is stored back before putMessage, so a newly created extra reaches the
            // holder with the sender name and avatar.
            this.val$chatMessage.setExtra(extra);
            Log.e("SelectMessagesHodler--", String.valueOf(val$chatMessage.getBody()));
            SelectMessagesHodler.getInstance().putMessage(this.val$chatMessage);
        } else {
            SelectMessagesHodler.getInstance().removeMessage(this.val$chatMessage);
        }

    }
}
