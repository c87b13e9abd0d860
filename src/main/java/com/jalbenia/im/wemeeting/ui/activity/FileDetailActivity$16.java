package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;
import android.view.View;

import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.ui_demo.widget.Observer.ObserverManager;
import com.jalbenia.im.wemeeting.utils.MyToast;

class FileDetailActivity$16
  implements View.OnClickListener
{
  final FileDetailActivity this$0;
  
  FileDetailActivity$16(FileDetailActivity activity)
  {
    this.this$0 = activity;
  }
  
  /**
   * Cancels the transfer with a 2000 ms success toast. An upload offers "继续上传", and a download
   * offers "继续下载".
   */
  public void onClick(View view)
  {
    if (this.this$0.upOrDownload)
    {
      this.this$0.upOrDownload = true;
      this.this$0.progressBar.setVisibility(8);
      this.this$0.btnDownload.setVisibility(0);
      this.this$0.btnDownload.setText("继续上传");
      this.this$0.btnOpen.setVisibility(8);
      this.this$0.layoutProgress.setVisibility(8);
      MyToast.makeText(this.this$0, "取消成功", 2000, R.drawable.icon_success).show();
      Log.e("cancelDownload---", String.valueOf(System.currentTimeMillis()));
      // Upload observers are stopped by message id. Unlike the download branch, no pause call is
      // made.
      ObserverManager.getInstance().notifyStopUploadObserver(this.this$0.fileMessage.getId());
      return;
    }
    this.this$0.btnDownload.setVisibility(0);
    this.this$0.btnDownload.setText("继续下载");
    this.this$0.btnOpen.setVisibility(8);
    this.this$0.layoutProgress.setVisibility(8);
    MyToast.makeText(this.this$0, "取消成功", 2000, R.drawable.icon_success).show();
    ObserverManager.getInstance().notifyStopDownloadObserver(this.this$0.fileMessage.getId());
    // The download is paused by its body key after observers have been told to stop.
    this.this$0.downloadManager.pause(this.this$0.fileMessage.getBody());
  }
}
