/*
 * Told, with the dialog id, whether an outgoing message was sent or failed.
 */
package com.jalbenia.im.dialog.listeners;

import com.jalbenia.im.chat.model.QBChatMessage;

public interface QBChatDialogMessageSentListener {

  void processMessageSent(String dialogId, QBChatMessage message);

  void processMessageFailed(String dialogId, QBChatMessage message);
}
