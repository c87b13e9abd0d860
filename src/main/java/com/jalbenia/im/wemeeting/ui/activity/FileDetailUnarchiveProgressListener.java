package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;

import com.jalbenia.im.wemeeting.ui_demo.widget.archiver.IArchiverListener;

class FileDetailUnarchiveProgressListener
  implements IArchiverListener
{
  final FileDetailOpenFileClickListener listener;
  
  FileDetailUnarchiveProgressListener(FileDetailOpenFileClickListener listener)
  {
    this.listener = listener;
  }
  
  /**
   * The dialog shown here is the one passed into FileDetailOpenFileClickListener.
   */
  public void onStartArchiver()
  {
    this.listener.dialog.show();
    Log.i("FileDetailActivity", "onStartArchiver: ");
  }
  
  /**
   * The maximum is reset on every callback, so the bar always scales to the latest total.
   */
  public void onProgressArchiver(int current, int total)
  {
    this.listener.dialog.setMax(total);
    this.listener.dialog.setProgress(current);
    Log.i("FileDetailActivity", "onProgressArchiver: " + current);
  }
  
  public void onEndArchiver()
  {
    this.listener.dialog.dismiss();
    Log.i("FileDetailActivity", "onEndArchiver: ");
    // Relabelling the button sends the next click in FileDetailOpenFileClickListener to the browse branch
    // instead of unpacking again.
    this.listener.activity.btnOpen.setText("打开");
  }
}
