package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;
import android.widget.AdapterView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.IOException;
import java.util.Map;

class FileDetailUnzipEntryItemClickListener
  implements AdapterView.OnItemClickListener
{
  final FileDetailOpenFileClickListener listener;
  
  FileDetailUnzipEntryItemClickListener(FileDetailOpenFileClickListener listener)
  {
    this.listener = listener;
  }
  
  /**
   * Each aList entry is a map. "fIsDir" decides whether to descend into "fPath" or open it as a
   * file.
   */
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    try
    {
      if (((Map)this.listener.activity.aList.get(position)).get("fIsDir").equals(Boolean.valueOf(true)))
      {
        // A folder replaces the listing in place. The current-folder label is not set here.
        this.listener.activity.loadFolderList(((Map)this.listener.activity.aList.get(position)).get("fPath").toString());
        return;
      }
      this.listener.activity.openFile(this.listener.activity, new File(((Map)this.listener.activity.aList.get(position)).get("fPath").toString()));
      return;
    }
    catch (IOException e)
    {
      ThrowableExtension.printStackTrace(e);
    }
  }
}
