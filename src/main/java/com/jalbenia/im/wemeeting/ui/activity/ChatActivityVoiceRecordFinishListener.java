package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.wemeeting.ui.view.AudioRecordButton;

class ChatActivityVoiceRecordFinishListener implements AudioRecordButton.AudioFinishRecorderListener {
    final ChatActivity activity;

    ChatActivityVoiceRecordFinishListener(ChatActivity chatActivity) {
        activity = chatActivity;
    }

    @Override
    public void onFinish(boolean cancel) {
        // All end-of-recording handling, cancelled or not, is left to the activity.
        activity.handleRecordEnd(cancel);
    }
}
