package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

class ChatActivity$24 implements View.OnClickListener {
    final ChatActivity activity;

    ChatActivity$24(ChatActivity chatActivity) {
        activity = chatActivity;
    }

    @Override
    public void onClick(View view) {
        // Back handler; closing this activity is its only effect.
        activity.finish();
    }
}
