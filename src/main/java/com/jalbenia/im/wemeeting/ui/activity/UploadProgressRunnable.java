/*
 * Shows a progress percentage for the activity's file message, as a download or an upload
 * depending on isDownload. Updates for any other message id are ignored. At exactly 100, the
 * download branch replaces the progress layout with the open button, and the upload branch shows a
 * completed text. Both branches also disable the cancel images.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

class UploadProgressRunnable implements Runnable {
    final FileDetailActivity activity;
    final String messageId;
    final boolean isDownload;
    /**
     * The percentage shows both in the label and as the progress bar value. Only exactly 100
     * triggers the finished state, so 99 keeps the progress view.
     */
    final int content;

    UploadProgressRunnable(FileDetailActivity activity, String messageId, boolean isDownload, int content) {
        this.activity = activity;
        this.messageId = messageId;
        this.isDownload = isDownload;
        this.content = content;
    }

    @Override
    public void run() {
        if (this.messageId.equals(this.activity.fileMessage.getId())) {
            if (this.isDownload) {
                this.activity.btnDownload.setVisibility(View.GONE);
                this.activity.btnOpen.setVisibility(View.GONE);
                this.activity.layoutProgress.setVisibility(View.VISIBLE);
                this.activity.textProgress.setText("下载中... " + this.content + "%");
                this.activity.progressBar.setProgress(this.content);
                if (this.content == 100) {
                    this.activity.btnDownload.setVisibility(View.GONE);
                    this.activity.btnOpen.setVisibility(View.VISIBLE);
                    this.activity.layoutProgress.setVisibility(View.GONE);
                    this.activity.imageFileuploadCancel.setEnabled(false);
                    this.activity.imageDownloadCancel.setEnabled(false);
                    // A finished download hides the cancel image with GONE. The upload branch uses
                    // INVISIBLE, which keeps the image's space in the layout.
                    this.activity.imageDownloadCancel.setVisibility(View.GONE);
                }
            } else {
                // The upload branch shows only the progress bar. It leaves the button and layout
                // visibility as the caller set them.
                this.activity.progressBar.setVisibility(View.VISIBLE);
                this.activity.textProgress.setText("上传中..." + this.content + "%");
                this.activity.progressBar.setProgress(this.content);
                if (this.content == 100) {
                    this.activity.textProgress.setText("上传完成" + this.content + "%");
                    this.activity.progressBar.setProgress(100);
                    this.activity.imageFileuploadCancel.setEnabled(false);
                    this.activity.imageDownloadCancel.setEnabled(false);
                    this.activity.imageDownloadCancel.setVisibility(View.INVISIBLE);
                }
            }
        }

    }
}
