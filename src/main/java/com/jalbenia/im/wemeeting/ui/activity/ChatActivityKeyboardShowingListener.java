package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;

import cn.dreamtobe.kpswitch.util.KeyboardUtil;

class ChatActivityKeyboardShowingListener implements KeyboardUtil.OnKeyboardShowingListener {
    final ChatActivity activity;

    ChatActivityKeyboardShowingListener(ChatActivity chatActivity) {
        activity = chatActivity;
    }

    /**
     * Only logs keyboard show and hide changes, at error level under the activity tag.
     */
    public void onKeyboardShowing(boolean isShowing) {
        String state;
        if (isShowing)
            state = "showing";
        else
            state = "hiding";
        Log.e(ChatActivity.TAG, String.format("Keyboard is %s", new Object[]{state}));
    }
}
