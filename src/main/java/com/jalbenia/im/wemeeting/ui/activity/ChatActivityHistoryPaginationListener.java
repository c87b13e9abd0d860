/*
 * Implements PaginationHistoryListener for the chat activity. downloadMore has an empty body, so
 * calling it has no effect.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.wemeeting.utils.qb.PaginationHistoryListener;

class ChatActivityHistoryPaginationListener implements PaginationHistoryListener {
    final ChatActivity activity;

    ChatActivityHistoryPaginationListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void downloadMore() {
    }
}
