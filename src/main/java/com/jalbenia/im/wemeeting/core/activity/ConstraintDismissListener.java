/*
 * Negative-button handler for the prompt asking whether to install a downloaded update; it only
 * dismisses that prompt, and the install is left to InstallConfirmListener.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.content.DialogInterface;

import com.jalbenia.im.wemeeting.ui.view.CommonDialog;

class ConstraintDismissListener implements DialogInterface.OnClickListener {

    final UpdateClickListener listener;
    final CommonDialog dialog;

    ConstraintDismissListener(UpdateClickListener listener, CommonDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialog.dismiss();
    }
}
