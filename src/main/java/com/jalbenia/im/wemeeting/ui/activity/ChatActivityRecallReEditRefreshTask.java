package com.jalbenia.im.wemeeting.ui.activity;

import android.os.Looper;

import java.util.TimerTask;

class ChatActivityRecallReEditRefreshTask extends TimerTask {
    final ChatActivityRecallReEditExpireTask outer;

    ChatActivityRecallReEditRefreshTask(ChatActivityRecallReEditExpireTask outer) {
        this.outer = outer;
    }

    /**
     * Looper.prepare throws if this thread already has a Looper, and Looper.loop does not return
     * until it quits.
     */
    public void run() {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        this.outer.activity.runOnUiThread(new ChatActivityRecallReEditRefreshRunnable(this));
        Looper.myLooper().quit();
        Looper.loop();
    }
}
