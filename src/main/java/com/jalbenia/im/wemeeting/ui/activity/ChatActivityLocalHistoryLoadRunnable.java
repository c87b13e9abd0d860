package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;

import com.jalbenia.im.wemeeting.utils.qb.DensityUtils;

import java.util.ArrayList;

class ChatActivityLocalHistoryLoadRunnable implements Runnable {
    final ChatActivity activity;
    final ArrayList addMessages;

    ChatActivityLocalHistoryLoadRunnable(ChatActivity activity, ArrayList addMessages) {
        this.activity = activity;
        this.addMessages = addMessages;
    }

    public void run() {
        this.activity.chatAdapter.addList(this.addMessages);
        // Only the first load jumps to the bottom; the jump is applied now and again 1000 ms
        // later.
        if (this.activity.isFirstRefresh) {
            Log.w("setSelection", this.activity.chatAdapter.getCount() - this.activity.messagesListView.getHeaderViewsCount() + "");
            this.activity.messagesListView.setSelection(this.activity.chatAdapter.getCount() - this.activity.messagesListView.getHeaderViewsCount());
            this.activity.messagesListView.postDelayed(new ChatActivityScrollToBottomRunnable(this), 1000L);
        } else {
            // Later loads keep the view at the end of the added batch, 30 dp down.
            this.activity.messagesListView.setSelectionFromTop(this.addMessages.size() - this.activity.messagesListView.getHeaderViewsCount(), DensityUtils.dp2px(this.activity, 30.0F));
        }
        // Cleared so that later loads take the offset branch.
        this.activity.isFirstRefresh = false;
        this.activity.canLoading = true;
    }
}
