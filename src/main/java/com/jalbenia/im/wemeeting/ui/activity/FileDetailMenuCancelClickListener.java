package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

class FileDetailMenuCancelClickListener
  implements View.OnClickListener
{
  final FileDetailActivity activity;
  
  FileDetailMenuCancelClickListener(FileDetailActivity activity)
  {
    this.activity = activity;
  }
  
  /**
   * Only dismisses mDialog and does not start or stop any transfer.
   */
  public void onClick(View view)
  {
    this.activity.mDialog.dismiss();
  }
}
