package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import com.jalbenia.im.wemeeting.location.activity.LocationActivity;

class LocationClickListener implements View.OnClickListener {
    private final ChatActivity activity;

    LocationClickListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Opens location picking. The result returns to the chat screen under REQUEST_CODE_LOCATION.
        LocationActivity.startForResult(activity, ChatActivity.REQUEST_CODE_LOCATION);
    }
}
