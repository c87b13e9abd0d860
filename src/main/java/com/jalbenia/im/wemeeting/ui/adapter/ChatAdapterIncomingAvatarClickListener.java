package com.jalbenia.im.wemeeting.ui.adapter;

import android.view.View;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.wemeeting.ui_demo.activity.UserInfoActivity;

/**
 * Opens the profile page of the sender, using the sender id of the message captured for this row.
 */
class ChatAdapterIncomingAvatarClickListener implements View.OnClickListener {
    final QBChatMessage chatMessage;
    final ChatAdapter adapter;

    ChatAdapterIncomingAvatarClickListener(ChatAdapter adapter, QBChatMessage chatMessage) {
        this.adapter = adapter;
        this.chatMessage = chatMessage;
    }

    public void onClick(View v) {
        UserInfoActivity.start(this.adapter.context, this.chatMessage.getSenderId());

    }
}
