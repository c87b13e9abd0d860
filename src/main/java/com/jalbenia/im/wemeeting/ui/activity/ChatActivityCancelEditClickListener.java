/*
 * Leaves message multi-select mode on click: clears the static EDIT_MODE flag, empties the shared
 * selection holder, then has the activity redraw without edit mode.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import com.jalbenia.im.wemeeting.ui.util.SelectMessagesHodler;

class ChatActivityCancelEditClickListener implements View.OnClickListener {
    final ChatActivity activity;

    ChatActivityCancelEditClickListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ChatActivity.EDIT_MODE = false;
        SelectMessagesHodler.getInstance().clearMessages();
        activity.setEditMode(false);
    }
}
