package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import com.jalbenia.im.wemeeting.ui.util.UploadTasksHodler;
import com.jalbenia.im.wemeeting.utils.FileUtils;

import java.io.File;

class FileDetailUploadImgButtonClickListener
  implements View.OnClickListener
{
  final FileDetailActivity activity;
  
  FileDetailUploadImgButtonClickListener(FileDetailActivity activity)
  {
    this.activity = activity;
  }
  
  /**
   * Same flow as FileDetailDownloadButtonClickListener, but upload mode toggles the image-upload views instead of
   * the progress bar.
   */
  public void onClick(View view)
  {
    if (this.activity.upOrDownload)
    {
      this.activity.stopUpload = null;
      this.activity.vImgUploading.setVisibility(View.VISIBLE);
      this.activity.btnUploadImg.setVisibility(View.GONE);
      UploadTasksHodler.getInstance().addFileMessageMap(this.activity.fileMessage);
      this.activity.uploadFile(this.activity.fileMessage.getDialogId(), this.activity.fileMessage);
      return;
    }
    // 10485760 bytes is 10 MB. Smaller files download directly unless isDownLoad() is 1.
    if ((this.activity.fileMessage.getExtra() != null) && (this.activity.fileMessage.getExtra().getSize() >= 0L) && (this.activity.fileMessage.getExtra().getSize() < 10485760L) && (this.activity.fileMessage.isDownLoad() != 1))
    {
      this.activity.startDownloadNoToken(this.activity.fileMessage.getBody(), FileUtils.getFileRecvPath(), fileNameOf(this.activity.fileMessage.getExtra().getName()), this.activity.fileMessage);
      return;
    }
    // Negative sizes, and files under 10 MB with isDownLoad() of 1, fall through both branches
    // with no action.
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
