package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import com.jalbenia.im.wemeeting.ui_demo.widget.Observer.ObserverManager;

class FileDetailUploadImgCancelClickListener
  implements View.OnClickListener
{
  final FileDetailActivity activity;
  
  FileDetailUploadImgCancelClickListener(FileDetailActivity activity)
  {
    this.activity = activity;
  }
  
  /**
   * Stops the current transfer. An upload restores the upload button, and a download shows "继续下载"
   * and pauses.
   */
  public void onClick(View view)
  {
    if (this.activity.upOrDownload)
    {
      this.activity.upOrDownload = true;
      this.activity.vImgUploading.setVisibility(View.GONE);
      this.activity.btnUploadImg.setVisibility(View.VISIBLE);
      // Upload observers are notified by message id.
      ObserverManager.getInstance().notifyStopUploadObserver(this.activity.fileMessage.getId());
      return;
    }
    this.activity.btnDownload.setVisibility(View.VISIBLE);
    this.activity.btnDownload.setText("继续下载");
    this.activity.btnOpen.setVisibility(View.GONE);
    this.activity.layoutProgress.setVisibility(View.GONE);
    // Observers are notified before the download manager pauses the transfer keyed by the body.
    ObserverManager.getInstance().notifyStopDownloadObserver(this.activity.fileMessage.getId());
    this.activity.downloadManager.pause(this.activity.fileMessage.getBody());
  }
}
