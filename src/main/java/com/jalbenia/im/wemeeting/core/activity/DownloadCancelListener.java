/*
 * Negative-button handler for the mobile-data download warning; it only dismisses the warning, so
 * no download starts and the update dialog is left as it was.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.content.DialogInterface;

import com.jalbenia.im.wemeeting.ui.view.CommonDialog;

class DownloadCancelListener implements DialogInterface.OnClickListener {

    final UpdateClickListener listener;
    final CommonDialog dialog;

    DownloadCancelListener(UpdateClickListener listener, CommonDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialog.dismiss();
    }
}
