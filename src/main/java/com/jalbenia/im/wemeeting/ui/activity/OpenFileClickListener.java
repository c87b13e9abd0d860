/*
 * Opens the received copy of the message's file and closes the dialog. It uses the same
 * receive-folder path built from the last name segment that DownloadClickListener checks.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import com.jalbenia.im.wemeeting.utils.FileUtils;

import java.io.File;

class OpenFileClickListener implements View.OnClickListener {
    final FileDetailActivity activity;

    OpenFileClickListener(FileDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.openFile(this.activity, new File(FileUtils.getFileRecvPath(), new File(this.activity.fileMessage.getExtra().getName()).getName()));
        this.activity.mDialog.dismiss();
    }
}
