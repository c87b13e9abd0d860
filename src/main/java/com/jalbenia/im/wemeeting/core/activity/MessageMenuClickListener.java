/*
 * Click handler that opens the message page menu, passing the tapped view to the activity's
 * showMessageMenu.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.view.View;

/**
 * 消息页面菜单栏点击事件
 */
class MessageMenuClickListener implements View.OnClickListener {

    final MainActivity activity;

    MessageMenuClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showMessageMenu(view);
    }
}
