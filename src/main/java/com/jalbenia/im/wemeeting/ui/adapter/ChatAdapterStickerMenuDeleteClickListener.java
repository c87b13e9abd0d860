/*
 * Handles the delete button of the sticker long-press menu by asking the hosting ChatActivity to
 * show its delete popup for the captured message id, then closing the adapter's shared popup
 * window.
 */
package com.jalbenia.im.wemeeting.ui.adapter;

import android.view.View;

import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;

class ChatAdapterStickerMenuDeleteClickListener implements View.OnClickListener {
    final ChatAdapterStickerLongClickListener menu;

    ChatAdapterStickerMenuDeleteClickListener(ChatAdapterStickerLongClickListener menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        // Outside a ChatActivity the tap does nothing and the popup stays open.
        if (this.menu.adapter.context instanceof ChatActivity) {
            // Uses the message captured by the menu, not the stored position, so the id does not
            // depend on later list changes.
            this.menu.adapter.context.showDeletePopupWindow(this.menu.chatMessage.getId());
            this.menu.adapter.popupWindow.dismiss();
        }
    }
}
