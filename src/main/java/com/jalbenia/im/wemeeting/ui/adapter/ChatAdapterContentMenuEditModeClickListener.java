package com.jalbenia.im.wemeeting.ui.adapter;

import android.view.View;

import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;

class ChatAdapterContentMenuEditModeClickListener
  implements View.OnClickListener
{
  final ChatAdapterContentLongClickListener listener;

  ChatAdapterContentMenuEditModeClickListener(ChatAdapterContentLongClickListener listener)
  {
    this.listener = listener;
  }

  public void onClick(View view)
  {
    // The popup is closed first, then the static EDIT_MODE and the activity's edit mode are both
    // set.
    this.listener.adapter.popupWindow.dismiss();
    ChatActivity.EDIT_MODE = true;
    this.listener.adapter.context.setEditMode(true);
  }
}
