/*
 * Receives each incoming dialog message, or a message error, with the dialog id and sender id.
 */
package com.jalbenia.im.dialog.listeners;

import com.jalbenia.im.chat.model.QBChatMessage;

public interface QBChatDialogMessageListener {
  void processMessage(String dialogId, QBChatMessage message, String senderId);

  void processError(String dialogId, QBChatMessage message, String senderId);
}
