package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import com.jalbenia.im.wemeeting.ui.util.UploadTasksHodler;
import com.jalbenia.im.wemeeting.utils.FileUtils;

import java.io.File;

class FileDetailActivity$15
  implements View.OnClickListener
{
  final FileDetailActivity this$0;
  
  FileDetailActivity$15(FileDetailActivity activity)
  {
    this.this$0 = activity;
  }
  
  /**
   * Same flow as FileDetailActivity$12, but upload mode toggles the image-upload views instead of
   * the progress bar.
   */
  public void onClick(View view)
  {
    if (this.this$0.upOrDownload)
    {
      this.this$0.stopUpload = null;
      this.this$0.vImgUploading.setVisibility(0);
      this.this$0.btnUploadImg.setVisibility(8);
      UploadTasksHodler.getInstance().addFileMessageMap(this.this$0.fileMessage);
      this.this$0.uploadFile(this.this$0.fileMessage.getDialogId(), this.this$0.fileMessage);
      return;
    }
    // 10485760 bytes is 10 MB. Smaller files download directly unless isDownLoad() is 1.
    if ((this.this$0.fileMessage.getExtra() != null) && (this.this$0.fileMessage.getExtra().getSize() >= 0L) && (this.this$0.fileMessage.getExtra().getSize() < 10485760L) && (this.this$0.fileMessage.isDownLoad() != 1))
    {
      this.this$0.startDownloadNoToken(this.this$0.fileMessage.getBody(), FileUtils.getFileRecvPath(), fileNameOf(this.this$0.fileMessage.getExtra().getName()), this.this$0.fileMessage);
      return;
    }
    // Negative sizes, and files under 10 MB with isDownLoad() of 1, fall through both branches
    // with no action.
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
