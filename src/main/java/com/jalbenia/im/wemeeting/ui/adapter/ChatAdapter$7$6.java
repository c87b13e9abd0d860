package com.jalbenia.im.wemeeting.ui.adapter;

import android.view.View;

import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;

class ChatAdapter$7$6 implements View.OnClickListener {
    final ChatAdapter$7 menu;

    ChatAdapter$7$6(ChatAdapter$7 menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        this.menu.adapter.popupWindow.dismiss();
        // Set before setEditMode because ChatAdapter$6 reads this static flag to decide whether
        // taps select messages.
        ChatActivity.EDIT_MODE = true;
        this.menu.adapter.context.setEditMode(ChatActivity.EDIT_MODE);
    }
}
