package com.jalbenia.im.wemeeting.ui.activity;

/**
 * Restores the download button so the user can retry. Nothing is written to the database, so the
 * stored status stays as it was.
 */
class DownloadFailedRunnable implements Runnable {
    final FileDownloadListener listener;

    DownloadFailedRunnable(FileDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.callback.activity.btnDownload.setVisibility(0);
        this.listener.callback.activity.btnOpen.setVisibility(8);
        this.listener.callback.activity.layoutProgress.setVisibility(8);
    }
}
