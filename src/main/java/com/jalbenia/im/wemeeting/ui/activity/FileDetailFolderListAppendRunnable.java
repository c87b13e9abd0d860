package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.log.LogUtils;

class FileDetailFolderListAppendRunnable
  implements Runnable
{
  final FileDetailActivity activity;
  
  FileDetailFolderListAppendRunnable(FileDetailActivity activity)
  {
    this.activity = activity;
  }
  
  public void run()
  {
    // aList1 is appended to aList, not swapped in. notifyDataSetChanged runs after the append so
    // the listing reflects it.
    this.activity.aList.addAll(this.activity.aList1);
    LogUtils.w("loadFolderList", "aList1.size():" + this.activity.aList1.size());
    this.activity.unZipFileAdapter.notifyDataSetChanged();
  }
}
