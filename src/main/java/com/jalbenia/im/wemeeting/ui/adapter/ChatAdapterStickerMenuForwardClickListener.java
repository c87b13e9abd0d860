package com.jalbenia.im.wemeeting.ui.adapter;

import android.content.Intent;
import android.view.View;

import com.jalbenia.im.wemeeting.ui.activity.ForwardMessageActivity;

class ChatAdapterStickerMenuForwardClickListener implements View.OnClickListener {
    final ChatAdapterStickerLongClickListener menu;

    ChatAdapterStickerMenuForwardClickListener(ChatAdapterStickerLongClickListener menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this.menu.adapter.context, ForwardMessageActivity.class);
        // Reads the item at the stored position rather than chatMessage; if the list changed after
        // the menu opened, another message is forwarded.
        intent.putExtra("message", this.menu.adapter.getItem(this.menu.position));
        this.menu.adapter.context.startActivity(intent);
        this.menu.adapter.popupWindow.dismiss();
    }
}
