package com.jalbenia.im.wemeeting.ui.activity;

import android.content.DialogInterface;
import android.util.Log;

import com.jalbenia.im.wemeeting.utils.FileUtils;

import java.io.File;

class FileDetailConfirmDownloadClickListener
  implements DialogInterface.OnClickListener
{
  final FileDetailActivity activity;
  
  FileDetailConfirmDownloadClickListener(FileDetailActivity activity)
  {
    this.activity = activity;
  }
  
  /**
   * The dialog is dismissed before the download starts. The file is saved under the receive path
   * with only the last component of the message's name.
   */
  public void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    Log.e("确认下载：", this.activity.fileMessage.getBody() != null ? this.activity.fileMessage.getBody() : "null");
    this.activity.startDownloadNoToken(this.activity.fileMessage.getBody(), FileUtils.getFileRecvPath(), fileNameOf(this.activity.fileMessage.getExtra().getName()), this.activity.fileMessage);
  }
  
  /**
   * Keeps only the last path component, so "a/b/report.pdf" becomes "report.pdf". "." and ".."
   * become "", and null stays null.
   */
  private static String fileNameOf(String name)
  {
    if (name == null) {
      return null;
    }
    String base = new File(name).getName();
    return (".".equals(base) || "..".equals(base)) ? "" : base;
  }
}
