/*
 * Runs on the UI thread to mark the download as active and set the update dialog's bar. A progress
 * of 0.375 becomes 37, since the int cast truncates.
 */
package com.jalbenia.im.wemeeting.core.activity;

class ProgressUpdateRunnable implements Runnable {

    final DownloadProgressListener listener;
    final float progress;

    ProgressUpdateRunnable(DownloadProgressListener listener, float progress) {
        this.listener = listener;
        this.progress = progress;
    }

    @Override
    public void run() {
        listener.activity.isDownLoading = true;
        listener.activity.updateDialog.setProgress((int) (progress * 100));
    }
}
