/*
 * Posted on authentication success while the messages page is showing; it hides the spinner and
 * restores the plain 'Messages' title.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.view.View;

class UiAuthSuccessRunnable implements Runnable {

    final SocketStateListener listener;

    UiAuthSuccessRunnable(SocketStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.progressBar.setVisibility(View.GONE);
        listener.activity.setTitle("消息");
    }
}
