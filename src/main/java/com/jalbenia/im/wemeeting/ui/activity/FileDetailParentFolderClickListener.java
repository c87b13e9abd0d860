package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.wemeeting.utils.GetPhoneFileUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;

class FileDetailParentFolderClickListener
  implements View.OnClickListener
{
  final FileDetailOpenFileClickListener listener;
  
  FileDetailParentFolderClickListener(FileDetailOpenFileClickListener listener)
  {
    this.listener = listener;
  }
  
  /**
   * Moves the listing up one level from the folder shown in foldernowTv.
   */
  public void onClick(View view)
  {
    try
    {
      String parentPath = GetPhoneFileUtils.getInstance().getParentPath(this.listener.activity.foldernowTv.getText().toString());
      // A null parent leaves the current listing in place and only shows a toast.
      if (parentPath == null)
      {
        Toaster.shortToast("无父目录");
        return;
      }
      this.listener.activity.loadFolderList(parentPath);
      return;
    }
    catch (IOException e)
    {
      // An IOException is only printed, and the listing stays unchanged.
      ThrowableExtension.printStackTrace(e);
    }
  }
}
