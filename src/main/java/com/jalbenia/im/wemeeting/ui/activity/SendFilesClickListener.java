package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

class SendFilesClickListener implements View.OnClickListener {
    private final ChatActivity activity;

    SendFilesClickListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Opens file selection for this dialog. The result returns under REQUEST_CODE_FILE.
        SendFilesActivity.startForResult(activity, ChatActivity.REQUEST_CODE_FILE, activity.qbDialog.getDialogId());
    }
}
