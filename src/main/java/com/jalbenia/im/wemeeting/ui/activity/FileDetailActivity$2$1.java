package com.jalbenia.im.wemeeting.ui.activity;

import java.util.TimerTask;

class FileDetailActivity$2$1
  extends TimerTask
{
  final FileDetailActivity$2 listener;
  
  FileDetailActivity$2$1(FileDetailActivity$2 listener)
  {
    this.listener = listener;
  }
  
  public void run()
  {
    // Progress is not pushed while isChanging is set.
    if (this.listener.activity.isChanging) {
      return;
    }
    this.listener.activity.musicSeekbar.setProgress(this.listener.activity.player.getCurrentPosition());
  }
}
