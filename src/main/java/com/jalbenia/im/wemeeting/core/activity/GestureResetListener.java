/*
 * Dialog button handler that sets the app-wide need-to-reset-gesture flag to false through the
 * lock pattern utilities, then dismisses the dialog it was built with.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.content.DialogInterface;

import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.ui.view.CommonDialog;

class GestureResetListener implements DialogInterface.OnClickListener {

    final MainActivity activity;
    final CommonDialog dialog;

    GestureResetListener(MainActivity activity, CommonDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        App.getInstance().getLockPatternUtils().setNeedToResetGesture(false);
        dialog.dismiss();
    }
}
