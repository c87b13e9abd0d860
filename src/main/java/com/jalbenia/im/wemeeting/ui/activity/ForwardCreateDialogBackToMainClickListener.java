/*
 * Handles a tap on a CommonDialog button. It dismisses the dialog, starts MainActivity, then
 * finishes the re-login screen and the forward screen through their static references when they
 * are set, and finally finishes this screen.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import com.jalbenia.im.wemeeting.auth.activity.LoginAgainActivity;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.wemeeting.ui.view.CommonDialog;

/**
 * Works like the close handler, but first opens MainActivity, so the user lands there once the
 * other screens finish.
 */
class ForwardCreateDialogBackToMainClickListener implements View.OnClickListener {
    final ForwardMessageCreateDialogActivity activity;
    final CommonDialog mDialog;

    ForwardCreateDialogBackToMainClickListener(ForwardMessageCreateDialogActivity activity, CommonDialog mDialog) {
        this.activity = activity;
        this.mDialog = mDialog;
    }

    @Override
    public void onClick(View v) {
        this.mDialog.dismiss();
        MainActivity.start(this.activity.context);
        // Each static reference is checked for null, so a screen that is not open is skipped
        // instead of being finished.
        if (LoginAgainActivity.loginAgainActivity != null) {
            LoginAgainActivity.loginAgainActivity.finish();
        }
        if (ForwardMessageActivity.forwardMessageActivity != null) {
            ForwardMessageActivity.forwardMessageActivity.finish();
        }
        this.activity.finish();
    }
}
