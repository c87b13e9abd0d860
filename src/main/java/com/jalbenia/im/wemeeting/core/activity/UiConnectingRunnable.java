/*
 * Posted while the socket is connecting and the messages page is showing; it sets the title to
 * 'Connecting...' and shows the spinner.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.view.View;

class UiConnectingRunnable implements Runnable {

    final SocketStateListener listener;

    UiConnectingRunnable(SocketStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.setTitle("连接中...");
        listener.activity.progressBar.setVisibility(View.VISIBLE);
    }
}
