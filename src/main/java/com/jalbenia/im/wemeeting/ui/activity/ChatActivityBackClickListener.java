/*
 * Closes the chat screen when the view it is attached to is clicked, by finishing the held
 * ChatActivity.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

class ChatActivityBackClickListener implements View.OnClickListener {
    final ChatActivity activity;

    ChatActivityBackClickListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        activity.finish();
    }
}
