package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

/**
 * Click handler that opens the menu dialog.
 */
class FileDetailActivity$1
  implements View.OnClickListener
{
  final FileDetailActivity this$0;
  
  FileDetailActivity$1(FileDetailActivity activity)
  {
    this.this$0 = activity;
  }
  
  /**
   * Any click shows the menu dialog, whichever view it is attached to.
   */
  public void onClick(View view)
  {
    this.this$0.showMenuDialog();
  }
}
