package com.jalbenia.im.wemeeting.ui.adapter;

import android.view.View;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;

/**
 * Click listener for call messages. Call type "101" calls startCall(true) and "201" calls
 * startCall(false). Other types, or a context that is not a ChatActivity, do nothing.
 */
class ChatAdapterRedialClickListener implements View.OnClickListener {
    final QBChatMessage chatMessage;
    final ChatAdapter adapter;

    ChatAdapterRedialClickListener(ChatAdapter adapter, QBChatMessage chatMessage) {
        this.adapter = adapter;
        this.chatMessage = chatMessage;
    }

    public void onClick(View v) {
        if(this.chatMessage.getExtra().getCallType().equals("101")) {
            if (this.adapter.context instanceof ChatActivity) {
                ((ChatActivity)this.adapter.context).startCall(true);
            }
        } else if(this.chatMessage.getExtra().getCallType().equals("201") && this.adapter.context instanceof ChatActivity) {
            ((ChatActivity)this.adapter.context).startCall(false);
        }

    }
}
