package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import com.jalbenia.im.wemeeting.ui.util.UploadTasksHodler;
import com.jalbenia.im.wemeeting.utils.FileUtils;

import java.io.File;

class FileDetailActivity$12
  implements View.OnClickListener
{
  final FileDetailActivity this$0;
  
  FileDetailActivity$12(FileDetailActivity activity)
  {
    this.this$0 = activity;
  }
  
  /**
   * In upload mode this restarts the upload. Otherwise a file under 10 MB downloads at once, and a
   * larger one asks for confirmation first.
   */
  public void onClick(View view)
  {
    if (this.this$0.upOrDownload)
    {
      // stopUpload is cleared before the upload restarts.
      this.this$0.stopUpload = null;
      // Visibility 0 is VISIBLE and 8 is GONE. Only the progress views stay shown while uploading.
      this.this$0.progressBar.setVisibility(0);
      this.this$0.btnDownload.setVisibility(8);
      this.this$0.btnOpen.setVisibility(8);
      this.this$0.layoutProgress.setVisibility(0);
      // The message is registered with UploadTasksHodler before uploadFile runs.
      UploadTasksHodler.getInstance().addFileMessageMap(this.this$0.fileMessage);
      this.this$0.uploadFile(this.this$0.fileMessage.getDialogId(), this.this$0.fileMessage);
      return;
    }
    // 10485760 = 10 * 1024 * 1024, so 10 MB. A size below that downloads without asking unless
    // isDownLoad() is 1.
    if ((this.this$0.fileMessage.getExtra() != null) && (this.this$0.fileMessage.getExtra().getSize() >= 0L) && (this.this$0.fileMessage.getExtra().getSize() < 10485760L) && (this.this$0.fileMessage.isDownLoad() != 1))
    {
      this.this$0.startDownloadNoToken(this.this$0.fileMessage.getBody(), FileUtils.getFileRecvPath(), fileNameOf(this.this$0.fileMessage.getExtra().getName()), this.this$0.fileMessage);
      return;
    }
    // A size under 10 MB with isDownLoad() of 1, or a negative size, matches neither branch, so
    // the click does nothing.
    if (this.this$0.fileMessage.getExtra().getSize() >= 10485760L)
    {
      this.this$0.ConfirmDownLoad();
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
