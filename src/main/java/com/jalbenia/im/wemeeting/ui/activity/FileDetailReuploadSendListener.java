package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.chat.listeners.MessageSendListener;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.wemeeting.ui_demo.widget.Observer.ObserverManager;
import com.jalbenia.im.core.utils.BroadcastManager;

import org.json.JSONObject;

class FileDetailReuploadSendListener
  implements MessageSendListener
{
  final FileDetailActivity activity;
  
  FileDetailReuploadSendListener(FileDetailActivity activity)
  {
    this.activity = activity;
  }
  
  /**
   * For a "file" message, stores status 1 and reports progress 100 to observers. Every type then
   * updates its send status and broadcasts "change_message_state".
   */
  public void onSendSuccess(String messageId, String messageType, QBChatMessage message, String dialogId)
  {
    if (messageType.equals("file"))
    {
      this.activity.messageDbManager.updateFileDownloadStatus(messageId, true, 1, null);
      ObserverManager.getInstance().notifyObserver(messageId, 100, false);
    }
    MessageDbManager.getInstance(this.activity).updateMessageSendStatus(messageId, message);
    BroadcastManager.getInstance(this.activity).sendBroadcast("change_message_state");
  }
  
  public void onSending(String messageId, QBChatMessage message, String dialogId)
  {
    // The message is saved under MainActivity.chattingDialog before its send status is updated.
    MessageDbManager.getInstance(this.activity).saveMessage(message, MainActivity.chattingDialog);
    MessageDbManager.getInstance(this.activity).updateMessageSendStatus(message.getId(), message);
    BroadcastManager.getInstance(this.activity).sendBroadcast("change_message_state");
  }
  
  /**
   * Send failures are ignored here, and nothing is stored or broadcast.
   */
  public void onSendFailure(JSONObject error, QBChatMessage message, String dialogId) {}
  
  public void onFileFailure(QBChatMessage message, String dialogId)
  {
    // FILEFAILURE is set before the update so that the stored row carries that state.
    message.setSendState(QBMessageState.FILEFAILURE);
    ObserverManager.getInstance().notifyStopUploadObserver(message.getId());
    this.activity.messageDbManager.updateMessageSendStatus(message.getId(), message);
  }
}
