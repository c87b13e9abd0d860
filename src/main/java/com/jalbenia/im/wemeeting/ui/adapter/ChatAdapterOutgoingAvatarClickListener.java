package com.jalbenia.im.wemeeting.ui.adapter;

import android.view.View;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.wemeeting.ui_demo.activity.UserInfoActivity;

/**
 * Opens the sender's profile page, using the sender id read at click time from the captured
 * message.
 */
class ChatAdapterOutgoingAvatarClickListener implements View.OnClickListener {
    final QBChatMessage chatMessage;
    final ChatAdapter adapter;

    ChatAdapterOutgoingAvatarClickListener(ChatAdapter adapter, QBChatMessage chatMessage) {
        this.adapter = adapter;
        this.chatMessage = chatMessage;
    }

    public void onClick(View v) {
        UserInfoActivity.start(this.adapter.context, this.chatMessage.getSenderId());

    }
}
