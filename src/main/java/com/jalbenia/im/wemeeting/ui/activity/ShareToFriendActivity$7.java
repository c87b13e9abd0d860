package com.jalbenia.im.wemeeting.ui.activity;

import android.content.Intent;
import android.view.View;

class ShareToFriendActivity$7 implements View.OnClickListener {
    final ShareToFriendActivity this$0;

    ShareToFriendActivity$7(ShareToFriendActivity activity) {
        this.this$0 = activity;
    }

    public void onClick(View v) {
        Intent intent = new Intent(this.this$0.mContext, ForwardMessageActivity.class);
        // The message is read at click time, so it forwards whatever the activity holds when
        // tapped.
        intent.putExtra("message", this.this$0.message);
        this.this$0.mContext.startActivity(intent);
    }
}
