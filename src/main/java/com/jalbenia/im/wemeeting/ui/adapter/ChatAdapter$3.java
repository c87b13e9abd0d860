package com.jalbenia.im.wemeeting.ui.adapter;

import android.view.View;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.wemeeting.ui_demo.activity.UserInfoActivity;

/**
 * Opens the sender's profile page, using the sender id read at click time from the captured
 * message.
 */
class ChatAdapter$3 implements View.OnClickListener {
    final QBChatMessage val$chatMessage;
    final ChatAdapter this$0;

    ChatAdapter$3(ChatAdapter adapter, QBChatMessage chatMessage) {
        this.this$0 = adapter;
        this.val$chatMessage = chatMessage;
    }

    public void onClick(View v) {
        UserInfoActivity.start(this.this$0.context, this.val$chatMessage.getSenderId());

    }
}
