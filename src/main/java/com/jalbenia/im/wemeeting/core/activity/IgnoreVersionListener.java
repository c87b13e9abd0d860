/*
 * Handles the choice to skip an offered update: it stops any running download, stores the offered
 * version code, and closes the update dialog.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.content.DialogInterface;

import com.jalbenia.im.core.utils.SharedPrefsHelper;

class IgnoreVersionListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    IgnoreVersionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (activity.isDownLoading) {
            activity.downloadManager.cancel(activity.newVersionInfo.getApkFileUrl());
        }
        // VersionCheckCallback compares this saved code with later offers and returns early on a
        // match, so the update notice is not shown for that version.
        SharedPrefsHelper.getInstance().save("ignoreVersion", activity.newVersionInfo.getVersionCode());
        activity.updateDialog.dismiss();
    }
}
