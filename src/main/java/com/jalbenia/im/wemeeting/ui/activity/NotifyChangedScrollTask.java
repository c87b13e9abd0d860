package com.jalbenia.im.wemeeting.ui.activity;

 /**
  * Redraws the message list and then scrolls it to the newest message at the bottom.
  */
 class NotifyChangedScrollTask implements Runnable {
  final ChatActivity$49$2 chatActivity$49$2;

    NotifyChangedScrollTask(ChatActivity$49$2 chatActivity$49$2) {
        this.chatActivity$49$2 = chatActivity$49$2;
    }

    @Override
    public void run() {
       chatActivity$49$2.receiver.activity.chatAdapter.notifyDataSetChanged();
        chatActivity$49$2.receiver.activity.scrollMessageListDown();
    }
}
