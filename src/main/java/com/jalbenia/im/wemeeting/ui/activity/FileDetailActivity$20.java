package com.jalbenia.im.wemeeting.ui.activity;

class FileDetailActivity$20
  implements Runnable
{
  final FileDetailActivity activity;
  
  FileDetailActivity$20(FileDetailActivity activity)
  {
    this.activity = activity;
  }
  
  public void run()
  {
    // Refreshes the archive listing after aList has changed.
    this.activity.unZipFileAdapter.notifyDataSetChanged();
  }
}
