package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

class FileDetailActivity$10
  implements View.OnClickListener
{
  final FileDetailActivity this$0;
  
  FileDetailActivity$10(FileDetailActivity activity)
  {
    this.this$0 = activity;
  }
  
  /**
   * Only dismisses mDialog and does not start or stop any transfer.
   */
  public void onClick(View view)
  {
    this.this$0.mDialog.dismiss();
  }
}
