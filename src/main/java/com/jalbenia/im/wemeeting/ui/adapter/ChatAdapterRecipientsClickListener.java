package com.jalbenia.im.wemeeting.ui.adapter;

import android.view.View;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.wemeeting.ui_demo.activity.MessageRecipientActivity;

class ChatAdapterRecipientsClickListener implements View.OnClickListener {
    final ChatAdapter adapter;
    final QBChatMessage chatMessage;

    ChatAdapterRecipientsClickListener(ChatAdapter chatAdapter, QBChatMessage chatMessage) {
        this.adapter = chatAdapter;
        this.chatMessage = chatMessage;
    }

    @Override
    public void onClick(View v) {
        // Read ids and recipient ids are passed separately with the dialog id; the message state
        // is not checked.
        MessageRecipientActivity.start(this.adapter.context, this.chatMessage.getReadIds(), this.chatMessage.getRecipientIds(), this.chatMessage.getDialogId());
    }
}
