package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import com.jalbenia.im.wemeeting.ui.view.CommonDialog;

/**
 * Cancel button. It only dismisses the dialog and keeps the activity and the selections as they
 * are.
 */
class ForwardCreateDialogShareCancelClickListener implements View.OnClickListener {
    final ForwardMessageCreateDialogActivity activity;
    final CommonDialog mDialog;

    ForwardCreateDialogShareCancelClickListener(ForwardMessageCreateDialogActivity activity, CommonDialog mDialog) {
        this.activity = activity;
        this.mDialog = mDialog;
    }

    @Override
    public void onClick(View v) {
        this.mDialog.dismiss();
    }
}
