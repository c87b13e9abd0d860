package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import com.jalbenia.im.wemeeting.dialog.activity.SelectSendCardActivity;

class SendCardClickListener implements View.OnClickListener {
    private final ChatActivity activity;

    SendCardClickListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Opens card selection for this dialog. The chosen card returns under REQUEST_CODE_BUSINESS_CARD.
        SelectSendCardActivity.startForResult(activity, ChatActivity.REQUEST_CODE_BUSINESS_CARD, activity.qbDialog);
    }
}
