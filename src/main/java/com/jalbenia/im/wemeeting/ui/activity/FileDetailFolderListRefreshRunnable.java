package com.jalbenia.im.wemeeting.ui.activity;

class FileDetailFolderListRefreshRunnable
  implements Runnable
{
  final FileDetailActivity activity;
  
  FileDetailFolderListRefreshRunnable(FileDetailActivity activity)
  {
    this.activity = activity;
  }
  
  public void run()
  {
    // Refreshes the archive listing after aList has changed.
    this.activity.unZipFileAdapter.notifyDataSetChanged();
  }
}
