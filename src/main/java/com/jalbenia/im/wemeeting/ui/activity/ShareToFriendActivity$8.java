package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

class ShareToFriendActivity$8 implements View.OnClickListener {
    final ShareToFriendActivity this$0;

    ShareToFriendActivity$8(ShareToFriendActivity activity) {
        this.this$0 = activity;
    }

    public void onClick(View v) {
        // Closes the share screen without forwarding anything.
        this.this$0.finish();
    }
}
