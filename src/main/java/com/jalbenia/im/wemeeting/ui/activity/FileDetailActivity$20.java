package com.jalbenia.im.wemeeting.ui.activity;

class FileDetailActivity$20
  implements Runnable
{
  final FileDetailActivity this$0;
  
  FileDetailActivity$20(FileDetailActivity activity)
  {
    this.this$0 = activity;
  }
  
  public void run()
  {
    // Refreshes the archive listing after aList has changed.
    this.this$0.unZipFileAdapter.notifyDataSetChanged();
  }
}
