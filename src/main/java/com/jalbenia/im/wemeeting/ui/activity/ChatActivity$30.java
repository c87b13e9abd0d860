package com.jalbenia.im.wemeeting.ui.activity;

import android.os.Message;

import java.util.TimerTask;

class ChatActivity$30 extends TimerTask {
    final ChatActivity activity;

    ChatActivity$30(ChatActivity chatActivity) {
        activity = chatActivity;
    }

    @Override
    public void run() {
        // Integer division: timeCount 505 gives 50, so arg1 is 10. From 600 on, 1004 is also sent
        // on every run.
        int time = (activity.timeCount * 100) / 1000;
        if (time >= 50) {
            Message message = activity.mHandler.obtainMessage();
            message.arg1 = 60 - time;
            message.what = 1005;
            activity.mHandler.sendMessage(message);
        }
        if (time >= 60) {
            activity.mHandler.sendEmptyMessage(1004);
        }
        activity.timeCount++;
    }
}
