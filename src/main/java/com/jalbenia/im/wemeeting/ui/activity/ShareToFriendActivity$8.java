package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

class ShareToFriendActivity$8 implements View.OnClickListener {
    final ShareToFriendActivity activity;

    ShareToFriendActivity$8(ShareToFriendActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        // Closes the share screen without forwarding anything.
        this.activity.finish();
    }
}
