package com.jalbenia.im.wemeeting.ui.activity;

import android.os.Looper;

import java.util.TimerTask;

class ChatActivity$43$1$1 extends TimerTask {
    final ChatActivity$43$1 outer;

    ChatActivity$43$1$1(ChatActivity$43$1 outer) {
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
        this.outer.activity.runOnUiThread(new ChatActivity$43$1$1$1(this));
        Looper.myLooper().quit();
        Looper.loop();
    }
}
