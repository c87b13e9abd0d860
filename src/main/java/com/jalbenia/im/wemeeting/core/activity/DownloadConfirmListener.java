/*
 * Positive-button handler for the mobile-data download warning: the user has accepted the data
 * use, so it starts the download through the update listener's activity and then closes the
 * warning.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.content.DialogInterface;

import com.jalbenia.im.wemeeting.ui.view.CommonDialog;

class DownloadConfirmListener implements DialogInterface.OnClickListener {

    final UpdateClickListener listener;
    final CommonDialog dialog;

    DownloadConfirmListener(UpdateClickListener listener, CommonDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        listener.activity.startDownLoad();
        dialog.dismiss();
    }
}
