package com.jalbenia.im.wemeeting.ui.adapter;

import android.view.View;

import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;

class ChatAdapterStickerMenuRevokeClickListener implements View.OnClickListener {
    final ChatAdapterStickerLongClickListener menu;

    ChatAdapterStickerMenuRevokeClickListener(ChatAdapterStickerLongClickListener menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        // Messages can only be revoked within two minutes of sending
        if (System.currentTimeMillis() - this.menu.chatMessage.getDateSent() < 120000) {
            if (this.menu.adapter.context instanceof ChatActivity) {
                // The flag is true only for type 1 messages.
                this.menu.adapter.context.revokeMessage(this.menu.chatMessage.getId(), this.menu.chatMessage.getType() == 1);
                this.menu.adapter.popupWindow.dismiss();
            }
            return;
        }
        // Reached once 120000 ms or more have passed, e.g. at 121 s; a getDateSent in the future
        // gives a negative difference and passes.
        Toaster.shortToast("撤销失败");
        this.menu.adapter.popupWindow.dismiss();
    }
}
