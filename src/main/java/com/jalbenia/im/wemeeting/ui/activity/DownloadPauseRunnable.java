package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;
import android.view.View;

/**
 * Shows the paused state on the UI thread. The message is marked and stored with status 2 (paused),
 * not the 1 written on success, so "继续下载" downloads again.
 */
class DownloadPauseRunnable implements Runnable {
    final FileDownloadListener listener;

    DownloadPauseRunnable(FileDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Log.d("cancelDownload---2", String.valueOf(System.currentTimeMillis()));
        this.listener.callback.activity.btnDownload.setVisibility(View.VISIBLE);
        // The relabelled download button lets the user resume.
        this.listener.callback.activity.btnDownload.setText("继续下载");
        this.listener.callback.activity.btnOpen.setVisibility(View.GONE);
        this.listener.callback.activity.layoutProgress.setVisibility(View.GONE);
        this.listener.callback.fileMessage.setDownLoad(2);
        this.listener.callback.activity.messageDbManager.updateFileDownloadStatus(this.listener.callback.fileMessage.getId(), true, 2, null);
    }
}
