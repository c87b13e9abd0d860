/*
 * Relays events from the update download to the main activity.
 */
package com.jalbenia.im.wemeeting.core.activity;

import com.jalbenia.im.wemeeting.utils.download.DownloadListner;

class DownloadProgressListener implements DownloadListner {

    final MainActivity activity;

    DownloadProgressListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadSuccess() {
        // When the file is complete, the progress bar is hidden and the APK is installed, but only
        // if checkAndroidOPermission returns true.
        if (activity.checkAndroidOPermission()) {
            activity.updateDialog.setProgressBarVisible(false);
            activity.installApk();
        }
    }

    @Override
    public void onDownloading(float progress) {
        // Progress reports are posted to the UI thread because the runnable changes dialog views.
        activity.runOnUiThread(new ProgressUpdateRunnable(this, progress));
    }

    @Override
    public void onDownloadFailed() {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onPause() {

    }
}
