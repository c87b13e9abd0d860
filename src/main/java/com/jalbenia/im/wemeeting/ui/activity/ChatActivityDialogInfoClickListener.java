package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import com.jalbenia.im.wemeeting.dialog.activity.DialogInfoActivity;

class ChatActivityDialogInfoClickListener implements View.OnClickListener {
    final ChatActivity activity;

    ChatActivityDialogInfoClickListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // A dialog without an id opens nothing. REQUEST_UPDATE_DIALOG is passed for the result.
        if (activity.qbDialog.getDialogId() != null) {
            DialogInfoActivity.startForResult(activity, ChatActivity.REQUEST_UPDATE_DIALOG, activity.qbDialog.getDialogId());
        }
    }
}
