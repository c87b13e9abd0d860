package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;

class ChatActivityRecallReEditRefreshRunnable implements Runnable {
    final ChatActivityRecallReEditRefreshTask task;

    ChatActivityRecallReEditRefreshRunnable(ChatActivityRecallReEditRefreshTask task) {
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
