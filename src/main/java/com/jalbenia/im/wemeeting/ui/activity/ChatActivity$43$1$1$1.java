package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;

class ChatActivity$43$1$1$1 implements Runnable {
    final ChatActivity$43$1$1 task;

    ChatActivity$43$1$1$1(ChatActivity$43$1$1 task) {
        this.task = task;
    }

    /**
     * Only redraws the rows; no message data is changed here.
     */
    public void run() {
        Log.d("文本消息撤回", "-------2分钟刷新页面");
        this.task.outer.activity.chatAdapter.notifyDataSetChanged();
    }
}
