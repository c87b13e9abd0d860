package com.jalbenia.im.wemeeting.ui.activity;

/**
 * Applies one progress update. Updates for any message other than the one shown are ignored.
 */
class UploadProgressRunnable implements Runnable {
    final FileDetailActivity activity;
    final String messageId;
    final boolean isDownload;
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
                this.activity.btnDownload.setVisibility(8);
                this.activity.btnOpen.setVisibility(8);
                this.activity.layoutProgress.setVisibility(0);
                this.activity.textProgress.setText("下载中... " + this.content + "%");
                this.activity.progressBar.setProgress(this.content);
                // At 100 the download is done. The open button replaces the progress bar, and both
                // cancel controls are disabled so a finished transfer cannot be cancelled.
                if (this.content == 100) {
                    this.activity.btnDownload.setVisibility(8);
                    this.activity.btnOpen.setVisibility(0);
                    this.activity.layoutProgress.setVisibility(8);
                    this.activity.imageFileuploadCancel.setEnabled(false);
                    this.activity.imageDownloadCancel.setEnabled(false);
                    this.activity.imageDownloadCancel.setVisibility(8);
                }
            } else {
                this.activity.progressBar.setVisibility(0);
                this.activity.textProgress.setText("上传中..." + this.content + "%");
                this.activity.progressBar.setProgress(this.content);
                if (this.content == 100) {
                    this.activity.textProgress.setText("上传完成" + this.content + "%");
                    this.activity.progressBar.setProgress(100);
                    this.activity.imageFileuploadCancel.setEnabled(false);
                    this.activity.imageDownloadCancel.setEnabled(false);
                    // INVISIBLE keeps the cancel icon's layout space, unlike GONE used in the
                    // download branch.
                    this.activity.imageDownloadCancel.setVisibility(4);
                }
            }
        }

    }
}
