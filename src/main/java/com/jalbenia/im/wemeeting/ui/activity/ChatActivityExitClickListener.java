/*
 * Leaves the chat on click. It calls the activity's releaseChat, drops any pending search message,
 * empties the shared selection, then finishes the activity.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import com.jalbenia.im.wemeeting.ui.util.SelectMessagesHodler;

class ChatActivityExitClickListener implements View.OnClickListener {
    final ChatActivity activity;

    ChatActivityExitClickListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.releaseChat();
        activity.searchMessage = null;
        SelectMessagesHodler.getInstance().clearMessages();
        activity.finish();
    }
}
