/*
 * Starts forwarding the selected messages. Edit mode is left, ForwardMessageActivity opens in mode
 * 2 with a null title, unlike the merged forward's mode 1 with a title, and the options dialog is
 * dismissed.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import com.jalbenia.im.wemeeting.ui.view.CommonDialog;

class ChatActivityForwardSelectedClickListener implements View.OnClickListener {
    final ChatActivity activity;
    final CommonDialog dialog;

    ChatActivityForwardSelectedClickListener(ChatActivity activity, CommonDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        activity.setEditMode(false);
        ForwardMessageActivity.start(activity, 2, null);
        dialog.dismiss();
    }
}
