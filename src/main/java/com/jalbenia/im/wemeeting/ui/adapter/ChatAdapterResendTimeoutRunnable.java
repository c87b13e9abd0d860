package com.jalbenia.im.wemeeting.ui.adapter;

import com.jalbenia.im.chat.model.QBMessageState;

class ChatAdapterResendTimeoutRunnable implements Runnable {
    final ChatAdapterResendClickListener listener;

    ChatAdapterResendTimeoutRunnable(ChatAdapterResendClickListener listener) {
        this.listener = listener;
    }

    // Marks a non-file message as failed if it is still sending when the delay expires
    @Override
    public void run() {
        // File messages are left alone, so this five-second timer never marks a long upload as
        // failed.
        if (!this.listener.adapter.isFile(this.listener.chatMessage) && this.listener.chatMessage.getSendState() == QBMessageState.SENDING) {
            this.listener.chatMessage.setSendState(QBMessageState.FAILURE);
            this.listener.adapter.notifyDataSetChanged();
        }
    }
}
