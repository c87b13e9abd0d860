/*
 * Title-bar action for the messages page; it shows the message menu at the tapped view through the
 * page listener's activity.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.view.View;

class MessageMenuListener implements View.OnClickListener {

    final PageChangeListener listener;

    MessageMenuListener(PageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        listener.activity.showMessageMenu(view);
    }
}
