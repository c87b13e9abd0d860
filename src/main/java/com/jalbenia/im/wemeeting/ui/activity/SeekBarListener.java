/*
 * Keeps the seek bar, the time label and the player in step. Every progress change updates the
 * time text. isChanging is true while the user drags. The player seeks only when the drag ends, to
 * the bar's final position.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.widget.SeekBar;

class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final FileDetailActivity activity;

    SeekBarListener(FileDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.activity.musicTime.setText(this.activity.ShowTime(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        this.activity.isChanging = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        this.activity.player.seekTo(this.activity.musicSeekbar.getProgress());
        this.activity.isChanging = false;
    }
}
