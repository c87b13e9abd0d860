package com.jalbenia.im.wemeeting.utils.download;

/**
 * Hears one download of the DownloadManager. onDownloading gets the fraction done (0..1) on the
 * download thread; the other events come on the main thread.
 */
public interface DownloadListner {

    void onDownloadSuccess();

    void onDownloading(float progress);

    void onDownloadFailed();

    void onCancel();

    void onPause();
}
