package com.jalbenia.im.wemeeting.ui.activity;

class ChatActivity$37$2 implements Runnable {
    final ChatActivity$37 outer;

    ChatActivity$37$2(ChatActivity$37 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Only redraws the list; the data must already be changed.
        outer.activity.chatAdapter.notifyDataSetChanged();
    }
}
