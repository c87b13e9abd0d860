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
class ChatAdapterSelectCheckBoxClickListener implements View.OnClickListener {
    final ChatAdapter.ViewHolder holder;
    final QBChatMessage chatMessage;
    final ChatAdapter adapter;

    ChatAdapterSelectCheckBoxClickListener(ChatAdapter adapter, ChatAdapter.ViewHolder holder, QBChatMessage chatMessage) {
        this.adapter = adapter;
        this.holder = holder;
        this.chatMessage = chatMessage;
    }

    public void onClick(View v) {
        if(this.holder.messageSelectorCheckBox.isChecked()) {
            ChatMessageExtra extra = this.chatMessage.getExtra() != null ?  this.chatMessage.getExtra():new ChatMessageExtra();
            QBUser userInfo = QbUsersDbManager.getInstance(this.adapter.context).getUserInfoById(this.chatMessage.getSenderId());
            String nickName = NickNameDbHelper.getInstance(this.adapter.context).queryNickName(this.chatMessage.getDialogId(), this.chatMessage.getSenderId());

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
            this.chatMessage.setExtra(extra);
            Log.e("SelectMessagesHodler--", String.valueOf(chatMessage.getBody()));
            SelectMessagesHodler.getInstance().putMessage(this.chatMessage);
        } else {
            SelectMessagesHodler.getInstance().removeMessage(this.chatMessage);
        }

    }
}
