/*
 * Gives FileDetailActivity a MessageSendListener that ignores every send callback; the activity
 * reference is stored but none of the four methods reads it.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.chat.listeners.MessageSendListener;
import com.jalbenia.im.chat.model.QBChatMessage;

import org.json.JSONObject;

/**
 * Send listener whose methods all have empty bodies, so no send event changes anything here.
 */
class FileDetailEmptySendListener
  implements MessageSendListener
{
  final FileDetailActivity activity;
  
  FileDetailEmptySendListener(FileDetailActivity activity)
  {
    this.activity = activity;
  }
  
  public void onSendSuccess(String messageId, String messageType, QBChatMessage message, String dialogId) {}
  
  public void onSending(String messageId, QBChatMessage message, String dialogId) {}
  
  /**
   * A failed send is not reported here, so no error reaches the screen through this listener.
   */
  public void onSendFailure(JSONObject error, QBChatMessage message, String dialogId) {}
  
  public void onFileFailure(QBChatMessage message, String dialogId) {}
}
