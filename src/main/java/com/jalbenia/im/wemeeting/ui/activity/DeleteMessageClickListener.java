/*
 * Popup menu action that deletes the one message whose id was fixed at construction, then closes
 * the popup it was clicked from.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

class DeleteMessageClickListener implements View.OnClickListener {
    private final ChatActivity activity;
    private final String messageId;

    DeleteMessageClickListener(ChatActivity activity, String messageId) {
        this.activity = activity;
        this.messageId = messageId;
    }

    @Override
    public void onClick(View v) {
        activity.deleteMessage(messageId);
        activity.mPopupWindow.dismiss();
    }
}
