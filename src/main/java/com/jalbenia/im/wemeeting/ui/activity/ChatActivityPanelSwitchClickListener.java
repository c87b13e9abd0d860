package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil;

import com.jalbenia.im.wemeeting.R;

class ChatActivityPanelSwitchClickListener implements KPSwitchConflictUtil.SwitchClickListener {
    final ChatActivity activity;

    ChatActivityPanelSwitchClickListener(ChatActivity chatActivity) {
        activity = chatActivity;
    }

    /**
     * Both directions leave text input visible, hide the hold-to-talk button and restore the voice
     * icon. Only focus differs: it is cleared for the panel and requested for the keyboard.
     */
    public void onClickSwitch(View view, boolean switchToPanel) {
        if (switchToPanel) {
            activity.messageEditText.clearFocus();
            activity.messageEditText.setVisibility(View.VISIBLE);
            activity.buttonChatVoice.setVisibility(View.GONE);
            activity.buttonVoice.setImageResource(R.drawable.btn_chat_voice);
        } else {
            activity.messageEditText.requestFocus();
            activity.messageEditText.setVisibility(View.VISIBLE);
            activity.buttonChatVoice.setVisibility(View.GONE);
            activity.buttonVoice.setImageResource(R.drawable.btn_chat_voice);
        }
    }
}
