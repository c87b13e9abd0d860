package com.jalbenia.im.wemeeting.ui.adapter;

import android.view.View;

import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;

class ChatAdapterContentMenuDeleteClickListener
  implements View.OnClickListener
{
  final ChatAdapterContentLongClickListener listener;

  ChatAdapterContentMenuDeleteClickListener(ChatAdapterContentLongClickListener listener)
  {
    this.listener = listener;
  }

  public void onClick(View view)
  {
    // Delete is handed to the activity by message id. If the context is not a ChatActivity, the
    // popup stays open.
    if ((this.listener.adapter.context instanceof ChatActivity))
    {
      this.listener.adapter.context.showDeletePopupWindow(this.listener.chatMessage.getId());
      this.listener.adapter.popupWindow.dismiss();
    }
  }
}
