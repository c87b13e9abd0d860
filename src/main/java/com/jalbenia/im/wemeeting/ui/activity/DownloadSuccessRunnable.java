/*
 * Applies a finished download on the UI thread; FileDownloadListener posts it there. It sets
 * download status 1 on the message object and in the message database. It marks the file record
 * with the callback's file id as downloaded in the file database. It then hides the download
 * button and progress layout and shows the open button. For images or video it also inserts the
 * file into the gallery and broadcasts a media scan for savePath plus fileName.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.jalbenia.im.db.FilesDbManager;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileNotFoundException;

class DownloadSuccessRunnable implements Runnable {
    final FileDownloadListener listener;

    DownloadSuccessRunnable(FileDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.callback.fileMessage.setDownLoad(1);
        this.listener.callback.activity.messageDbManager.updateFileDownloadStatus(this.listener.callback.fileMessage.getId(), true, 1, null);
        // finalFileId comes from the URL callback that started this download, so the file record
        // updated here belongs to the same download.
        FilesDbManager.getInstance(this.listener.callback.activity).updateFileDownLoadStatus(this.listener.callback.finalFileId, 1);
        this.listener.callback.activity.btnDownload.setVisibility(View.GONE);
        this.listener.callback.activity.btnOpen.setVisibility(View.VISIBLE);
        this.listener.callback.activity.layoutProgress.setVisibility(View.GONE);
        if (this.listener.callback.activity.isImgOrVedio) {
            // Add the downloaded media to the gallery and let the media scanner pick it up
            try {
                MediaStore.Images.Media.insertImage(this.listener.callback.activity.getContentResolver(), this.listener.callback.savePath, this.listener.callback.fileName, null);
            } catch (FileNotFoundException e) {
                // A missing file is only logged. The scan broadcast below still runs.
                ThrowableExtension.printStackTrace(e);
            }
            this.listener.callback.activity.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(this.listener.callback.savePath + this.listener.callback.fileName))));
        }
    }
}
