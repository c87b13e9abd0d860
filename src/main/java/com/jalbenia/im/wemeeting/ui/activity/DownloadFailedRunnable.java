/*
 * Runs on the UI thread after a failed download, posted there by FileDownloadListener. It brings
 * back the download button and hides the open button and the progress layout.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

class DownloadFailedRunnable implements Runnable {
    final FileDownloadListener listener;

    DownloadFailedRunnable(FileDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.callback.activity.btnDownload.setVisibility(View.VISIBLE);
        this.listener.callback.activity.btnOpen.setVisibility(View.GONE);
        this.listener.callback.activity.layoutProgress.setVisibility(View.GONE);
    }
}
