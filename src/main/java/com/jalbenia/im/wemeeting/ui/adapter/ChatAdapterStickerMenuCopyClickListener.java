package com.jalbenia.im.wemeeting.ui.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.jalbenia.im.core.utils.ExpressionUtil;

class ChatAdapterStickerMenuCopyClickListener implements View.OnClickListener {
    final ChatAdapterStickerLongClickListener menu;

    ChatAdapterStickerMenuCopyClickListener(ChatAdapterStickerLongClickListener menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        // Puts the body on the system clipboard under the label "message".
        ClipboardManager clipboard = (ClipboardManager) this.menu.adapter.context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Text messages are run through dealAtExpression with the dialog id; other types copy the
        // raw body.
        if (this.menu.adapter.isText(this.menu.chatMessage)) {
            ClipData clip = ClipData.newPlainText("message", ExpressionUtil.dealAtExpression(this.menu.adapter.context, this.menu.chatMessage.getBody(), this.menu.chatMessage.getDialogId(), 0, null));
            clipboard.setPrimaryClip(clip);
        } else {
            clipboard.setPrimaryClip(ClipData.newPlainText("message", this.menu.chatMessage.getBody()));
        }
        this.menu.adapter.popupWindow.dismiss();
    }
}
