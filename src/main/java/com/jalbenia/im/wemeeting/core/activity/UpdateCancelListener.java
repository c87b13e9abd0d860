/*
 * Cancel handler for the update dialog. It stops a running download for the new version's APK URL
 * and closes the dialog, but unlike IgnoreVersionListener it saves no ignored version.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.content.DialogInterface;

class UpdateCancelListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    UpdateCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (activity.isDownLoading) {
            activity.downloadManager.cancel(activity.newVersionInfo.getApkFileUrl());
        }
        activity.updateDialog.dismiss();
    }
}
