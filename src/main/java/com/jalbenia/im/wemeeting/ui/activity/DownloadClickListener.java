/*
 * Handles the download option. It closes the dialog and builds the target path in the receive
 * folder. It then reports that the file is already there, or starts a download without a token.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.wemeeting.utils.FileUtils;

import java.io.File;

class DownloadClickListener implements View.OnClickListener {
    final FileDetailActivity activity;

    DownloadClickListener(FileDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.mDialog.dismiss();
        String name = this.activity.fileMessage.getExtra().getName();
        // getName keeps only the last path segment, so "docs/a.pdf" gives "a.pdf". A null name
        // stays null, and the joined path then ends in "null".
        String fileName = name == null ? null : new File(name).getName();
        String path = FileUtils.getFileRecvPath() + fileName;
        File file = new File(path);
        // A stored status of 1 is not enough on its own: the file must also still exist as a
        // regular file.
        if (this.activity.fileMessage.isDownLoad() == 1 && file.exists() && file.isFile()) {
            Toaster.shortToast("文件已下载！");
        } else {
            this.activity.startDownloadNoToken(this.activity.fileMessage.getBody(), FileUtils.getFileRecvPath(), fileName, this.activity.fileMessage);
        }
    }
}
