package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import com.jalbenia.im.wemeeting.auth.activity.LoginAgainActivity;
import com.jalbenia.im.wemeeting.ui.view.CommonDialog;

/**
 * Closes the dialog, then finishes LoginAgainActivity, ForwardMessageActivity and this screen.
 * Each static reference is null-checked because either screen may not be open.
 */
class ForwardCreateDialogStayClickListener implements View.OnClickListener {
    final ForwardMessageCreateDialogActivity activity;
    final CommonDialog mDialog;

    ForwardCreateDialogStayClickListener(ForwardMessageCreateDialogActivity activity, CommonDialog mDialog) {
        this.activity = activity;
        this.mDialog = mDialog;
    }

    @Override
    public void onClick(View v) {
        this.mDialog.dismiss();
        if (LoginAgainActivity.loginAgainActivity != null) {
            LoginAgainActivity.loginAgainActivity.finish();
        }
        if (ForwardMessageActivity.forwardMessageActivity != null) {
            ForwardMessageActivity.forwardMessageActivity.finish();
        }
        this.activity.finish();
    }
}
