package com.jalbenia.im.wemeeting.ui.activity;

import android.Manifest;
import android.util.Log;

import com.jalbenia.im.wemeeting.ui.view.AudioRecordButton;

class ChatActivityVoiceRecordLongClickListener implements AudioRecordButton.AudioLongClickListener {
    final ChatActivity activity;

    ChatActivityVoiceRecordLongClickListener(ChatActivity chatActivity) {
        activity = chatActivity;
    }

    @Override
    public void onLongClick() {
        // Recording starts only when the audio permission is already granted.
        boolean hasAudioPermission = activity.mPermissionHelper.checkPermissions(Manifest.permission.RECORD_AUDIO);
        Log.w("b", "b====" + hasAudioPermission);
        if (hasAudioPermission) {
            activity.startRecord();
        } else {
            // Without it, the permission is requested and the button's dialog and state are reset,
            // so recording does not appear started.
            activity.mPermissionHelper.permissionsCheck(Manifest.permission.RECORD_AUDIO, ChatActivity.RECORD_AUDIO_CODE);
            activity.buttonChatVoice.dialogcancel();
            activity.buttonChatVoice.reset();
        }
    }
}
