package com.jalbenia.im.wemeeting.ui.adapter;

import android.view.View;

import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;

class ChatAdapterContentMenuRevokeClickListener
  implements View.OnClickListener
{
  final ChatAdapterContentLongClickListener listener;

  ChatAdapterContentMenuRevokeClickListener(ChatAdapterContentLongClickListener listener)
  {
    this.listener = listener;
  }

  /**
   * The age is checked at click time because the popup may outlive the window. After 120000 ms
   * only a toast shows and the popup closes without revoking.
   */
  public void onClick(View view)
  {
    // a message can only be revoked within two minutes of sending
    if (System.currentTimeMillis() - this.listener.chatMessage.getDateSent() < 120000L)
    {
      if ((this.listener.adapter.context instanceof ChatActivity))
      {
        this.listener.adapter.context.revokeMessage(this.listener.chatMessage.getId(), this.listener.chatMessage.getType() == 1);
        this.listener.adapter.popupWindow.dismiss();
      }
    }
    else
    {
      Toaster.shortToast("撤销失败");
      this.listener.adapter.popupWindow.dismiss();
    }
  }
}
