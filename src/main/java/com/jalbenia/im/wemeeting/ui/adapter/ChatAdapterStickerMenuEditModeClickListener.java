package com.jalbenia.im.wemeeting.ui.adapter;

import android.view.View;

import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;

class ChatAdapterStickerMenuEditModeClickListener implements View.OnClickListener {
    final ChatAdapterStickerLongClickListener menu;

    ChatAdapterStickerMenuEditModeClickListener(ChatAdapterStickerLongClickListener menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        this.menu.adapter.popupWindow.dismiss();
        // Set before setEditMode because ChatAdapterRowSelectClickListener reads this static flag to decide whether
        // taps select messages.
        ChatActivity.EDIT_MODE = true;
        this.menu.adapter.context.setEditMode(ChatActivity.EDIT_MODE);
    }
}
