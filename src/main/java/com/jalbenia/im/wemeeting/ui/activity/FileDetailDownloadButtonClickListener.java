package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import com.jalbenia.im.wemeeting.ui.util.UploadTasksHodler;
import com.jalbenia.im.wemeeting.utils.FileUtils;

import java.io.File;

class FileDetailDownloadButtonClickListener
  implements View.OnClickListener
{
  final FileDetailActivity activity;
  
  FileDetailDownloadButtonClickListener(FileDetailActivity activity)
  {
    this.activity = activity;
  }
  
  /**
   * In upload mode this restarts the upload. Otherwise a file under 10 MB downloads at once, and a
   * larger one asks for confirmation first.
   */
  public void onClick(View view)
  {
    if (this.activity.upOrDownload)
    {
      // stopUpload is cleared before the upload restarts.
      this.activity.stopUpload = null;
      // Only the progress views stay shown while uploading.
      this.activity.progressBar.setVisibility(View.VISIBLE);
      this.activity.btnDownload.setVisibility(View.GONE);
      this.activity.btnOpen.setVisibility(View.GONE);
      this.activity.layoutProgress.setVisibility(View.VISIBLE);
      // The message is registered with UploadTasksHodler before uploadFile runs.
      UploadTasksHodler.getInstance().addFileMessageMap(this.activity.fileMessage);
      this.activity.uploadFile(this.activity.fileMessage.getDialogId(), this.activity.fileMessage);
      return;
    }
    // 10485760 = 10 * 1024 * 1024, so 10 MB. A size below that downloads without asking unless
    // isDownLoad() is 1.
    if ((this.activity.fileMessage.getExtra() != null) && (this.activity.fileMessage.getExtra().getSize() >= 0L) && (this.activity.fileMessage.getExtra().getSize() < 10485760L) && (this.activity.fileMessage.isDownLoad() != 1))
    {
      this.activity.startDownloadNoToken(this.activity.fileMessage.getBody(), FileUtils.getFileRecvPath(), fileNameOf(this.activity.fileMessage.getExtra().getName()), this.activity.fileMessage);
      return;
    }
    // A size under 10 MB with isDownLoad() of 1, or a negative size, matches neither branch, so
    // the click does nothing.
    if (this.activity.fileMessage.getExtra().getSize() >= 10485760L)
    {
      this.activity.ConfirmDownLoad();
      return;
    }
  }
  
  private static String fileNameOf(String name)
  {
    if (name == null) {
      return null;
    }
    String base = new File(name).getName();
    return (".".equals(base) || "..".equals(base)) ? "" : base;
  }
}
