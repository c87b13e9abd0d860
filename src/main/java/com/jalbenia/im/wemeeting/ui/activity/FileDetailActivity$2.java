package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import java.util.Timer;

class FileDetailActivity$2
  implements View.OnClickListener
{
  final FileDetailActivity this$0;
  
  FileDetailActivity$2(FileDetailActivity activity)
  {
    this.this$0 = activity;
  }
  
  /**
   * Checking the box plays the track, and unchecking it pauses playback if it is running.
   */
  public void onClick(View view)
  {
    if ((this.this$0.playMusic.isChecked()) && (this.this$0.player != null))
    {
      // iffirst ensures the seekbar maximum and the 10 ms timer are set up only on the first play.
      if (!this.this$0.iffirst)
      {
        this.this$0.musicSeekbar.setMax(this.this$0.player.getDuration());
        this.this$0.mTimer = new Timer();
        this.this$0.mTimerTask = new FileDetailActivity$2$1(this);
        // The task runs with no initial delay and then every 10 ms.
        this.this$0.mTimer.schedule(this.this$0.mTimerTask, 0L, 10L);
        this.this$0.iffirst = true;
      }
      this.this$0.player.start();
      this.this$0.ifplay = true;
      return;
    }
    // Pausing happens only while ifplay is true, so an unchecked box with nothing playing does
    // nothing.
    if ((!this.this$0.playMusic.isChecked()) && (this.this$0.ifplay))
    {
      this.this$0.player.pause();
      this.this$0.ifplay = false;
    }
  }
}
