package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

/**
 * Click handler that opens the menu dialog.
 */
class FileDetailMenuClickListener
  implements View.OnClickListener
{
  final FileDetailActivity activity;
  
  FileDetailMenuClickListener(FileDetailActivity activity)
  {
    this.activity = activity;
  }
  
  /**
   * Any click shows the menu dialog, whichever view it is attached to.
   */
  public void onClick(View view)
  {
    this.activity.showMenuDialog();
  }
}
