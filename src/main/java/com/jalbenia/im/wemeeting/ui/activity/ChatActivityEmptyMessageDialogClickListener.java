/*
 * Keeps the chat activity and the CommonDialog it was built with, so a click closes that dialog.
 * The DialogInterface argument and the button index are not used to choose what closes.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.content.DialogInterface;

import com.jalbenia.im.wemeeting.ui.view.CommonDialog;

class ChatActivityEmptyMessageDialogClickListener implements DialogInterface.OnClickListener {
    final ChatActivity activity;
    final CommonDialog commonDialog;

    ChatActivityEmptyMessageDialogClickListener(ChatActivity chatActivity, CommonDialog dialog) {
        activity = chatActivity;
        commonDialog = dialog;
    }

    /**
     * Every button only dismisses the dialog. No other action follows.
     */
    public void onClick(DialogInterface dialogInterface, int which) {
        commonDialog.dismiss();
    }
}
