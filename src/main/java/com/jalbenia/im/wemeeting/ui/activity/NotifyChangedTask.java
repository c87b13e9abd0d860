package com.jalbenia.im.wemeeting.ui.activity;

 /**
  * Only redraws the message list. Unlike NotifyChangedScrollTask, it leaves the scroll position
  * alone.
  */
 class NotifyChangedTask implements Runnable {
  final ChatActivity$49$2 chatActivity$49$2;

    NotifyChangedTask(ChatActivity$49$2 chatActivity$49$2) {
        this.chatActivity$49$2 = chatActivity$49$2;
    }

    @Override
    public void run() {
       chatActivity$49$2.receiver.activity.chatAdapter.notifyDataSetChanged();

    }
}
