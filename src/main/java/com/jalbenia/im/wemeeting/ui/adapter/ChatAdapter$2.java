package com.jalbenia.im.wemeeting.ui.adapter;

import android.view.View;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.wemeeting.ui_demo.activity.UserInfoActivity;

/**
 * Opens the profile page of the sender, using the sender id of the message captured for this row.
 */
class ChatAdapter$2 implements View.OnClickListener {
    final QBChatMessage val$chatMessage;
    final ChatAdapter this$0;

    ChatAdapter$2(ChatAdapter adapter, QBChatMessage chatMessage) {
        this.this$0 = adapter;
        this.val$chatMessage = chatMessage;
    }

    public void onClick(View v) {
        UserInfoActivity.start(this.this$0.context, this.val$chatMessage.getSenderId());

    }
}
