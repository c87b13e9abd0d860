/*
 * Single no-argument callback, fired when a chat has been created.
 */
package com.jalbenia.im.dialog.listeners;

public interface QBGroupChatManagerListener {

  void chatCreated();
}
