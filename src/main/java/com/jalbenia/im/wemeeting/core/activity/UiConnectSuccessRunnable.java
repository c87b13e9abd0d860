/*
 * Posted on connect success while the messages page is showing; it hides the connecting spinner
 * and sets the title back to 'Messages'.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.view.View;

class UiConnectSuccessRunnable implements Runnable {

    final SocketStateListener listener;

    UiConnectSuccessRunnable(SocketStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.progressBar.setVisibility(View.GONE);
        listener.activity.setTitle("消息");
    }
}
