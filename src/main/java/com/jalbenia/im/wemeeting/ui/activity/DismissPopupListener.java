/*
 * Click handler that dismisses mPopupWindow; the popup must already exist, since no null check is
 * made.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

class DismissPopupListener implements View.OnClickListener {
    private final ChatActivity activity;

    DismissPopupListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.mPopupWindow.dismiss();
    }
}
