/*
 * Positive-button handler for the downloaded-update prompt. It installs the APK when
 * checkAndroidOPermission passes, and it dismisses the prompt whether or not the install started.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.content.DialogInterface;

import com.jalbenia.im.wemeeting.ui.view.CommonDialog;

class InstallConfirmListener implements DialogInterface.OnClickListener {

    final UpdateClickListener listener;
    final CommonDialog dialog;

    InstallConfirmListener(UpdateClickListener listener, CommonDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (listener.activity.checkAndroidOPermission()) {
            listener.activity.installApk();
        }
        dialog.dismiss();
    }
}
