package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;

import com.jalbenia.im.wemeeting.utils.qb.DensityUtils;

import java.util.ArrayList;

class ChatActivity$42 implements Runnable {
    final ChatActivity this$0;
    final ArrayList val$addMessages;

    ChatActivity$42(ChatActivity activity, ArrayList addMessages) {
        this.this$0 = activity;
        this.val$addMessages = addMessages;
    }

    public void run() {
        this.this$0.chatAdapter.addList(this.val$addMessages);
        // Only the first load jumps to the bottom; the jump is applied now and again 1000 ms
        // later.
        if (this.this$0.isFirstRefresh) {
            Log.w("setSelection", this.this$0.chatAdapter.getCount() - this.this$0.messagesListView.getHeaderViewsCount() + "");
            this.this$0.messagesListView.setSelection(this.this$0.chatAdapter.getCount() - this.this$0.messagesListView.getHeaderViewsCount());
            this.this$0.messagesListView.postDelayed(new ChatActivity$42$1(this), 1000L);
        } else {
            // Later loads keep the view at the end of the added batch, 30 dp down.
            this.this$0.messagesListView.setSelectionFromTop(this.val$addMessages.size() - this.this$0.messagesListView.getHeaderViewsCount(), DensityUtils.dp2px(this.this$0, 30.0F));
        }
        // Cleared so that later loads take the offset branch.
        this.this$0.isFirstRefresh = false;
        this.this$0.canLoading = true;
    }
}
