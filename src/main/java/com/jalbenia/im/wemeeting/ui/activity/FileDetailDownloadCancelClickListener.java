package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;
import android.view.View;

import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.ui_demo.widget.Observer.ObserverManager;
import com.jalbenia.im.wemeeting.utils.MyToast;

class FileDetailDownloadCancelClickListener
  implements View.OnClickListener
{
  final FileDetailActivity activity;
  
  FileDetailDownloadCancelClickListener(FileDetailActivity activity)
  {
    this.activity = activity;
  }
  
  /**
   * Cancels the transfer with a 2000 ms success toast. An upload offers "继续上传", and a download
   * offers "继续下载".
   */
  public void onClick(View view)
  {
    if (this.activity.upOrDownload)
    {
      this.activity.upOrDownload = true;
      this.activity.progressBar.setVisibility(View.GONE);
      this.activity.btnDownload.setVisibility(View.VISIBLE);
      this.activity.btnDownload.setText("继续上传");
      this.activity.btnOpen.setVisibility(View.GONE);
      this.activity.layoutProgress.setVisibility(View.GONE);
      MyToast.makeText(this.activity, "取消成功", 2000, R.drawable.icon_success).show();
      Log.e("cancelDownload---", String.valueOf(System.currentTimeMillis()));
      // Upload observers are stopped by message id. Unlike the download branch, no pause call is
      // made.
      ObserverManager.getInstance().notifyStopUploadObserver(this.activity.fileMessage.getId());
      return;
    }
    this.activity.btnDownload.setVisibility(View.VISIBLE);
    this.activity.btnDownload.setText("继续下载");
    this.activity.btnOpen.setVisibility(View.GONE);
    this.activity.layoutProgress.setVisibility(View.GONE);
    MyToast.makeText(this.activity, "取消成功", 2000, R.drawable.icon_success).show();
    ObserverManager.getInstance().notifyStopDownloadObserver(this.activity.fileMessage.getId());
    // The download is paused by its body key after observers have been told to stop.
    this.activity.downloadManager.pause(this.activity.fileMessage.getBody());
  }
}
