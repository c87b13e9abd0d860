/*
 * Closes the activity's imsSelector on click; there is no null check, so the selector must exist
 * before this runs.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

class DismissImsSelectorListener implements View.OnClickListener {
    private final ChatActivity activity;

    DismissImsSelectorListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.imsSelector.dismiss();
    }
}
