/*
 * Receives typing start and stop events per dialog, with the typing user's id.
 */
package com.jalbenia.im.dialog.listeners;

public interface QBChatDialogTypingListener {

  void processUserIsTyping(String dialogId, Integer userId);

  void processUserStopTyping(String dialogId, Integer userId);
}
