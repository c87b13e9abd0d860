package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import com.jalbenia.im.wemeeting.ui_demo.widget.Observer.ObserverManager;

class FileDetailActivity$14
  implements View.OnClickListener
{
  final FileDetailActivity this$0;
  
  FileDetailActivity$14(FileDetailActivity activity)
  {
    this.this$0 = activity;
  }
  
  /**
   * Stops the current transfer. An upload restores the upload button, and a download shows "继续下载"
   * and pauses.
   */
  public void onClick(View view)
  {
    if (this.this$0.upOrDownload)
    {
      this.this$0.upOrDownload = true;
      this.this$0.vImgUploading.setVisibility(8);
      this.this$0.btnUploadImg.setVisibility(0);
      // Upload observers are notified by message id.
      ObserverManager.getInstance().notifyStopUploadObserver(this.this$0.fileMessage.getId());
      return;
    }
    this.this$0.btnDownload.setVisibility(0);
    this.this$0.btnDownload.setText("继续下载");
    this.this$0.btnOpen.setVisibility(8);
    this.this$0.layoutProgress.setVisibility(8);
    // Observers are notified before the download manager pauses the transfer keyed by the body.
    ObserverManager.getInstance().notifyStopDownloadObserver(this.this$0.fileMessage.getId());
    this.this$0.downloadManager.pause(this.this$0.fileMessage.getBody());
  }
}
