/*
 * Starts forwarding the current selection as one merged record. Edit mode is left,
 * ForwardMessageActivity opens in mode 1 with a title naming the chat, and the options dialog is
 * dismissed.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;
import android.view.View;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.dialog.model.QBDialogType;
import com.jalbenia.im.dialog.utils.QbDialogUtils;
import com.jalbenia.im.wemeeting.ui.view.CommonDialog;

class ChatActivityForwardMergeClickListener implements View.OnClickListener {
    final ChatActivity activity;
    final CommonDialog dialog;

    ChatActivityForwardMergeClickListener(ChatActivity activity, CommonDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Groups use the dialog name alone. Other dialogs add "和" and the current user's full
        // name, the same title the merged-record collect listener builds.
        if (activity.qbDialog.getType().equals(QBDialogType.GROUP)) {
            Log.d("MergeMessage--00", "do this");
            activity.setEditMode(false);
            ForwardMessageActivity.start(activity, 1, QbDialogUtils.getDialogNameExceptSelf(activity.qbDialog) + "的聊天记录");
        } else {
            Log.d("MergeMessage--11", "do this");
            activity.setEditMode(false);
            ForwardMessageActivity.start(activity, 1, QbDialogUtils.getDialogNameExceptSelf(activity.qbDialog) + "和" + IMManager.getCurrentUser().getFullName() + "的聊天记录");
        }
        dialog.dismiss();
    }
}
