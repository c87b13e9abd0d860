/*
 * Click handler that closes the activity's imsSelector; the field must already be set, as it is
 * not checked for null.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

class DismissImsSelectorAltListener implements View.OnClickListener {
    private final ChatActivity activity;

    DismissImsSelectorAltListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.imsSelector.dismiss();
    }
}
