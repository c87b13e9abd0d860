/*
 * Voice-recording tick: each run scales the activity's tick counter by 100/1000, so ten ticks make
 * one unit. From AUDIO_WARN_TIME on, it posts RECORD_WARN_BEYOND with the units left before
 * AUDIO_MAX_TIME, and at the maximum it also posts the time-limit message.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.os.Message;

import java.util.TimerTask;

class ChatActivityVoiceRecordTimerTask extends TimerTask {
    final ChatActivity activity;

    ChatActivityVoiceRecordTimerTask(ChatActivity chatActivity) {
        activity = chatActivity;
    }

    @Override
    public void run() {
        // Integer division: timeCount 505 gives 50, so arg1 is 10. From 600 on,
        // RECORD_TIMELIMIT_BEYOND is also sent on every run.
        int time = (activity.timeCount * 100) / 1000;
        if (time >= ChatActivity.AUDIO_WARN_TIME) {
            Message message = activity.mHandler.obtainMessage();
            message.arg1 = ChatActivity.AUDIO_MAX_TIME - time;
            message.what = ChatActivity.RECORD_WARN_BEYOND;
            activity.mHandler.sendMessage(message);
        }
        if (time >= ChatActivity.AUDIO_MAX_TIME) {
            activity.mHandler.sendEmptyMessage(ChatActivity.RECORD_TIMELIMIT_BEYOND);
        }
        // Advanced after the checks, so each run judges the count as it stood before this tick.
        activity.timeCount++;
    }
}
