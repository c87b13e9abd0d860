/*
 * Loads older history when the message list comes to rest at its top. onScroll records the first
 * visible position into the activity. When scrolling goes idle with that position at 0 and
 * canLoading set, the flag is cleared, the loading header is shown, and
 * ChatActivityLoadHistoryTask runs 200 ms later.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.os.Handler;
import android.util.Log;
import android.widget.AbsListView;

class ChatActivityScrollListener implements AbsListView.OnScrollListener {
    final ChatActivity activity;

    ChatActivityScrollListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            Log.w("messagesListView", "聊天记录 == onScrollStateChanged");
            if (activity.firstVisible == 0) {
                Log.w("messagesListView", "聊天记录 == firstVisible == 0");
                if (activity.canLoading) {
                    Log.w("messagesListView", "聊天记录 == canLoading");
                    // Clearing the flag first stops repeated idle events from queuing more loads;
                    // nothing here sets it back.
                    activity.canLoading = false;
                    // Removing before adding leaves a single copy of the loading header in the
                    // list.
                    activity.messagesListView.removeHeaderView(activity.headViewLoading);
                    activity.messagesListView.addHeaderView(activity.headViewLoading);
                    new Handler().postDelayed(new ChatActivityLoadHistoryTask(ChatActivityScrollListener.this), 200);
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        activity.firstVisible = firstVisibleItem;
    }
}
