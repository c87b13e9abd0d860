package com.jalbenia.im.wemeeting.ui.activity;

import java.util.TimerTask;

class FileDetailActivity$2$1
  extends TimerTask
{
  final FileDetailActivity$2 this$1;
  
  FileDetailActivity$2$1(FileDetailActivity$2 listener)
  {
    this.this$1 = listener;
  }
  
  public void run()
  {
    // Progress is not pushed while isChanging is set.
    if (this.this$1.this$0.isChanging) {
      return;
    }
    this.this$1.this$0.musicSeekbar.setProgress(this.this$1.this$0.player.getCurrentPosition());
  }
}
