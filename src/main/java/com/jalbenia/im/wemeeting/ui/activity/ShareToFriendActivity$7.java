package com.jalbenia.im.wemeeting.ui.activity;

import android.content.Intent;
import android.view.View;

class ShareToFriendActivity$7 implements View.OnClickListener {
    final ShareToFriendActivity activity;

    ShareToFriendActivity$7(ShareToFriendActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        Intent intent = new Intent(this.activity.mContext, ForwardMessageActivity.class);
        // The message is read at click time, so it forwards whatever the activity holds when
        // tapped.
        intent.putExtra("message", this.activity.message);
        this.activity.mContext.startActivity(intent);
    }
}
