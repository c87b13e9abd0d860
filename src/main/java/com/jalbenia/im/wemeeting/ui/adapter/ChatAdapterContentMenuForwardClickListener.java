/*
 * Tapping forward starts ForwardMessageActivity with the long-pressed message under the extra key
 * "message", then closes the popup through the adapter's field.
 */
package com.jalbenia.im.wemeeting.ui.adapter;

import android.content.Intent;
import android.view.View;

import com.jalbenia.im.wemeeting.ui.activity.ForwardMessageActivity;

class ChatAdapterContentMenuForwardClickListener
  implements View.OnClickListener
{
  final ChatAdapterContentLongClickListener listener;

  ChatAdapterContentMenuForwardClickListener(ChatAdapterContentLongClickListener listener)
  {
    this.listener = listener;
  }

  public void onClick(View view)
  {
    // The adapter's context both builds the intent and starts the activity.
    Intent intent = new Intent(this.listener.adapter.context, ForwardMessageActivity.class);
    // Forwards the captured message, whatever sits at that position when tapped.
    intent.putExtra("message", this.listener.chatMessage);
    this.listener.adapter.context.startActivity(intent);
    this.listener.adapter.popupWindow.dismiss();
  }
}
