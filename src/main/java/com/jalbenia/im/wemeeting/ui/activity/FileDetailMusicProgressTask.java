/*
 * Timer task that copies the player's current position into musicSeekbar on each run, reaching the
 * activity through the listener it holds.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import java.util.TimerTask;

class FileDetailMusicProgressTask
  extends TimerTask
{
  final FileDetailPlayMusicClickListener listener;
  
  FileDetailMusicProgressTask(FileDetailPlayMusicClickListener listener)
  {
    this.listener = listener;
  }
  
  public void run()
  {
    // Progress is not pushed while isChanging is set.
    if (this.listener.activity.isChanging) {
      return;
    }
    // The position is set as the raw progress value, with no scaling.
    this.listener.activity.musicSeekbar.setProgress(this.listener.activity.player.getCurrentPosition());
  }
}
