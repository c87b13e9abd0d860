/*
 * Closes the activity's mPopupWindow on click; the field must be set before this runs, as it is
 * not checked for null.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

class DismissPopupAltListener implements View.OnClickListener {
    private final ChatActivity activity;

    DismissPopupAltListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.mPopupWindow.dismiss();
    }
}
