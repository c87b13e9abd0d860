/*
 * Keeps the main activity's title bar in step with the selected ViewPager page, where pages 0, 1
 * and 2 are messages, contacts and me. It also records the page in pagePosition.
 * SocketStateListener reads pagePosition to decide whether a connection change should retitle the
 * screen at once.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.jalbenia.im.wemeeting.R;

class PageChangeListener implements ViewPager.OnPageChangeListener {

    final MainActivity activity;

    PageChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {

        switch (i) {
            case 0:
                activity.pagePosition = 0;
                String title = "消息";
                // Without a network the title is 'Messages (not connected)', whatever the socket
                // state. Otherwise socketState picks the title, and a null or unknown state keeps
                // plain 'Messages'.
                if (!activity.hasNet) {
                    title = "消息（未连接）";
                } else if (activity.socketState != null) {
                    switch (activity.socketState) {
                        case "connecting":
                            title = "连接中...";
                            break;
                        case "connect":
                            title = "消息";
                            break;
                        case "disconnect":
                            title = "消息（未连接）";
                            break;
                    }
                }
                // The spinner shows only for the connecting title, matching what the socket
                // runnables do while this page is visible.
                if (title.equals("连接中...")) {
                    activity.progressBar.setVisibility(View.VISIBLE);
                } else {
                    activity.progressBar.setVisibility(View.GONE);
                }
                activity.initTitle(title, false, R.drawable.actbar_more, new MessageMenuListener(this));
                activity.hideTitleBack();
                break;
            case 1:
                activity.progressBar.setVisibility(View.GONE);
                activity.pagePosition = 1;
                // The contacts page's action opens the add-friend screen; the me page at index 2
                // gets a title only, with no action icon.
                activity.initTitle("通讯录", false, R.drawable.ic_add_friend, new AddFriendClickListener(this));
                activity.hideTitleBack();
                break;
            case 2:
                activity.progressBar.setVisibility(View.GONE);
                activity.pagePosition = 2;
                activity.initTitle("我", false);
                activity.hideTitleBack();
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

}
