package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import java.util.Timer;

class FileDetailPlayMusicClickListener
  implements View.OnClickListener
{
  final FileDetailActivity activity;
  
  FileDetailPlayMusicClickListener(FileDetailActivity activity)
  {
    this.activity = activity;
  }
  
  /**
   * Checking the box plays the track, and unchecking it pauses playback if it is running.
   */
  public void onClick(View view)
  {
    if ((this.activity.playMusic.isChecked()) && (this.activity.player != null))
    {
      // iffirst ensures the seekbar maximum and the 10 ms timer are set up only on the first play.
      if (!this.activity.iffirst)
      {
        this.activity.musicSeekbar.setMax(this.activity.player.getDuration());
        this.activity.mTimer = new Timer();
        this.activity.mTimerTask = new FileDetailMusicProgressTask(this);
        // The task runs with no initial delay and then every 10 ms.
        this.activity.mTimer.schedule(this.activity.mTimerTask, 0L, 10L);
        this.activity.iffirst = true;
      }
      this.activity.player.start();
      this.activity.ifplay = true;
      return;
    }
    // Pausing happens only while ifplay is true, so an unchecked box with nothing playing does
    // nothing.
    if ((!this.activity.playMusic.isChecked()) && (this.activity.ifplay))
    {
      this.activity.player.pause();
      this.activity.ifplay = false;
    }
  }
}
