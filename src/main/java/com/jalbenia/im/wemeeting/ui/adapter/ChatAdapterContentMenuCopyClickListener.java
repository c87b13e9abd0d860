package com.jalbenia.im.wemeeting.ui.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.jalbenia.im.core.utils.ExpressionUtil;

class ChatAdapterContentMenuCopyClickListener
  implements View.OnClickListener
{
  final ChatAdapterContentLongClickListener listener;

  ChatAdapterContentMenuCopyClickListener(ChatAdapterContentLongClickListener listener)
  {
    this.listener = listener;
  }

  /**
   * Only text messages go through ExpressionUtil.dealAtExpression with the dialog id. Any other
   * type puts the raw body on the clipboard. The popup closes afterwards.
   */
  public void onClick(View view)
  {
    ClipboardManager clipboard = (ClipboardManager)this.listener.adapter.context.getSystemService(Context.CLIPBOARD_SERVICE);
    if (this.listener.adapter.isText(this.listener.chatMessage))
    {
      clipboard.setPrimaryClip(ClipData.newPlainText("message", ExpressionUtil.dealAtExpression(this.listener.adapter.context, this.listener.chatMessage.getBody(), this.listener.chatMessage.getDialogId(), 0, null)));
    }
    else
    {
      clipboard.setPrimaryClip(ClipData.newPlainText("message", this.listener.chatMessage.getBody()));
    }
    this.listener.adapter.popupWindow.dismiss();
  }
}
