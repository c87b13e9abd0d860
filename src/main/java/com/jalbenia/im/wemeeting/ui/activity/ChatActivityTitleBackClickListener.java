package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

class ChatActivityTitleBackClickListener implements View.OnClickListener {
    final ChatActivity activity;

    ChatActivityTitleBackClickListener(ChatActivity chatActivity) {
        activity = chatActivity;
    }

    @Override
    public void onClick(View view) {
        // Back handler; closing this activity is its only effect.
        activity.finish();
    }
}
