package com.jalbenia.im.wemeeting.ui.activity;

import android.os.Handler;
import android.os.Message;

import com.jalbenia.im.wemeeting.core.fragment.ProgressDialogFragment;
import com.jalbenia.im.wemeeting.ui.util.SelectMessagesHodler;

import java.util.List;

/**
 * Handles the result of the prepare step. what 0 adds the held selection, what 1 adds only the
 * current message, and any other value just hides the progress dialog without sharing.
 */
class ForwardCreateDialogPrepareHandler extends Handler {
    final ForwardMessageCreateDialogActivity activity;
    final List selectDialog;

    ForwardCreateDialogPrepareHandler(ForwardMessageCreateDialogActivity activity, List selectDialog) {
        this.activity = activity;
        this.selectDialog = selectDialog;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 0:
                this.activity.mergeMessageList.addAll(SelectMessagesHodler.getInstance().getMessages());
                // The progress dialog is hidden before shareArticleDialogs in both the 0 and 1
                // cases.
                ProgressDialogFragment.hide(this.activity.getSupportFragmentManager());
                this.activity.shareArticleDialogs(this.selectDialog);
                return;
            case 1:
                this.activity.mergeMessageList.add(this.activity.message);
                ProgressDialogFragment.hide(this.activity.getSupportFragmentManager());
                this.activity.shareArticleDialogs(this.selectDialog);
                return;
            default:
                ProgressDialogFragment.hide(this.activity.getSupportFragmentManager());
                return;
        }
    }
}
