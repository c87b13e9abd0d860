/*
 * Click handler that starts CreateGesturePasswordActivity and clears the need-to-reset-gesture
 * flag in the app's lock-pattern utilities. It then dismisses the CommonDialog passed to its
 * constructor rather than the DialogInterface given to onClick.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.content.DialogInterface;

import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.ui.view.CommonDialog;
import com.jalbenia.im.wemeeting.unlock.gesturePassword.CreateGesturePasswordActivity;

 class MainActivityGesturePromptListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final CommonDialog commonDialog;

    MainActivityGesturePromptListener(MainActivity activity, CommonDialog commonDialog) {
        this.activity = activity;
        this.commonDialog = commonDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
		CreateGesturePasswordActivity.start(activity);
		App.getInstance().getLockPatternUtils().
                setNeedToResetGesture(false);
        commonDialog.dismiss();
    }
}
