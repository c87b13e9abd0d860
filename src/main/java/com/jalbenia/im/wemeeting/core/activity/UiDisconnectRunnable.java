/*
 * Posted once failures pass the threshold while the messages page is showing; it hides the spinner
 * and titles the page 'Messages (not connected)'.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.view.View;

class UiDisconnectRunnable implements Runnable {

    final SocketStateListener listener;

    UiDisconnectRunnable(SocketStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.progressBar.setVisibility(View.GONE);
        listener.activity.setTitle("消息（未连接）");

    }
}
