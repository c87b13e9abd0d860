package com.jalbenia.im.wemeeting.ui.activity;

class ChatActivity$36 implements Runnable {
    final ChatActivity activity;

    ChatActivity$36(ChatActivity chatActivity) {
        activity = chatActivity;
    }

    @Override
    public void run() {
        // Only redraws the list; the data must already be changed.
        activity.chatAdapter.notifyDataSetChanged();
    }
}
