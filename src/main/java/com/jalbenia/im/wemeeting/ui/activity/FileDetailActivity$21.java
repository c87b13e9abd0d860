package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.log.LogUtils;

class FileDetailActivity$21
  implements Runnable
{
  final FileDetailActivity this$0;
  
  FileDetailActivity$21(FileDetailActivity activity)
  {
    this.this$0 = activity;
  }
  
  public void run()
  {
    // aList1 is appended to aList, not swapped in. notifyDataSetChanged runs after the append so
    // the listing reflects it.
    this.this$0.aList.addAll(this.this$0.aList1);
    LogUtils.w("loadFolderList", "aList1.size():" + this.this$0.aList1.size());
    this.this$0.unZipFileAdapter.notifyDataSetChanged();
  }
}
